/*
 * Singly linked list of PopupDialog nodes, chained through each node's own next field, with head
 * and tail pointers. There is no back link, so removeLast and size both walk from head. clearNodes
 * calls release on each node before emptying the list; the other removals only unlink.
 */
package com.ixtatec.fastfurious63d;

final class NodeList {

    public PopupDialog head;
    public PopupDialog tail;

    public NodeList() {
        init();
    }

    private void init() {
        head = null;
        tail = null;
    }

    public final void clear() {
        clearNodes();
    }

    public final void clearNodes() {
        PopupDialog currentNode = head;

        // next is read before release(), so the walk does not depend on what release() leaves in
        // the node.
        while (currentNode != null) {
            PopupDialog nextNode = currentNode.next;
            currentNode.release();

            currentNode = nextNode;
        }
        head = null;
        tail = null;
    }

    /**
     * Setting listNode.next to null stops a node that still carries a link from earlier use from
     * pulling other nodes into this list.
     */
    public final void addLast(PopupDialog listNode) {
        if (tail != null) {
            tail.next = listNode;
            listNode.next = null;
            tail = listNode;
        } else {
            head = (tail = listNode);
            head.next = null;
        }
    }

    public final void addFirst(PopupDialog listNode) {
        if (tail != null) {
            listNode.next = head;
            head = listNode;
        } else {
            head = (tail = listNode);
            head.next = null;
        }
    }

    /**
     * The removed node is not returned, and its next field is left as it was.
     */
    public final void removeFirst() {
        if (head != null) {
            head = head.next;
            if (head == null) {
                tail = null;
            }
        }
    }

    public final PopupDialog removeLast() {
        PopupDialog l = tail;
        int n = size();

        if (n == 0) {
            l = null;
        } else if (n == 1) {
            l = tail;

            head = null;
            tail = null;
        } else {
            // Walk to the node before the tail
            PopupDialog curNode = head;
            // The walk stops at the node before the tail: with 3 nodes, steps is 1, so one move
            // from head reaches the second node, which becomes the new tail.
            int steps = n - 1;
            steps--;

            for (int i = 0; i < steps; i++) {
                curNode = curNode.next;
            }
            tail = curNode;

            curNode.next = null;
        }
        return l;
    }

    private int size() {
        int size = 0;

        for (PopupDialog curNode = head; curNode != null; size++) {
            curNode = curNode.next;
        }

        return size;
    }
}

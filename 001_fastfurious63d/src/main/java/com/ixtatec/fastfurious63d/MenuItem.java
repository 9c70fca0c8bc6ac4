package com.ixtatec.fastfurious63d;

final class MenuItem {

    public MenuPage submenu;
    public int action;
    public int argument;
    public int textId;
    public String label = null;
    public boolean hidden;

    /**
     * Items built this way have a null label.
     */
    public MenuItem(int textId, int action, int argument, MenuPage submenu) {
        this.textId = textId;
        this.action = action;
        this.argument = argument;
        this.submenu = submenu;
        hidden = false;
    }

    /**
     * Label-based items use textId -1. A null label throws NullPointerException from the String copy.
     */
    public MenuItem(String label, int action, int argument, MenuPage submenu) {
        this.label = new String(label);
        this.textId = -1;
        this.action = action;
        this.argument = argument;
        this.submenu = submenu;
        hidden = false;
    }

    final void clearLabel() {
        if (this.label != null) {
            this.label = null;
        }
    }
}

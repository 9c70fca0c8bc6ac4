/*
 * A centred popup panel that stacks child items above a bottom button bar and moves through a
 * small state machine. setState sets up each state: 1 slides the panel up from below the screen
 * over 300 ms, 2 holds it and shows an overlay over the button and child area, and 3 slides it
 * down over 300 ms and then enters 0, where draw shows nothing; -1, set at construction, has no
 * timer. advance runs the timed states from elapsed milliseconds, onInput hands keys to the
 * children only in state 2, and layout recomputes height and vertical position when children,
 * sprite or state change. release frees the sprite reference and children taken by
 * setBackgroundSprite and addChild.
 */
package com.ixtatec.fastfurious63d;

final class PopupDialog {
    private GameCanvas owner;
    
    // data
    private int x,y,width,height;

    // state
    public int state;
    /**
     * elapsed counts ms since the last setState, and a duration of -1 means the state has no
     * timeout; slideStartY and slideEndY bound the current slide.
     */
    private int nextState,elapsed,duration,slideStartY,slideEndY,backgroundSprite;
    
    // components
    private int         capacity;
    private int       childCount;
    /**
     * Grown one slot at a time by addChild; only the first childCount entries are set.
     */
    private LayoutItem[] children;

    public PopupDialog next;

    /**
     * Height is one row plus 4 pixels plus every child's height, raised to the sprite height plus
     * 2 when a sprite is set. With a row height of 12 and children of 20 and 30 it is 66, and on a
     * screen 320 high y becomes 160 - 33 = 127.
     */
    private void layout() {
        int pad = 2;
        int h = owner.getRowHeight() + 2 + pad;
        for(int i=0; i<childCount; ++i)h += children[i].getHeight();
        if(backgroundSprite != -1) {
            final int backgroundHeight = owner.spriteHeight(backgroundSprite) + pad;
            if(h < backgroundHeight)h = backgroundHeight;
        }
        this.height = h;
        
        y = (GameCanvas.screenHeight >> 1) - (this.height >> 1);
    }

    public final void setBackgroundSprite(int sprite) throws Exception {
        backgroundSprite = sprite;
        // Takes a reference on the image that release gives back.
        owner.acquireImageRef(backgroundSprite,false);

        layout();
    }

    public final void setState(int nState) {
        // layout runs first, so y is the centred resting position from which each slide's ends are
        // set.
        layout();
        state = nState;
        
        elapsed  = 0;
        slideStartY = slideEndY = y;

        switch(state) {
            // State 0 matches no case, so it keeps the duration and next state left by the state
            // before it.
            case -1:
                duration = -1;
                nextState = -1;
                break;
            case 1:
                duration = 300;
                nextState = 2;
                slideEndY = y;
                // Slides in from just below the bottom edge of the screen up to the centred y.
                slideStartY = GameCanvas.screenHeight;
                break;
            case 2:
            {
                duration  = -1;
                nextState = 3;
                
                // The overlay covers the button bar and the children's area; draw computes the
                // same button geometry, so both places must change together.
                int signHeight = owner.getRowHeight();
                int signWidth  = width - 30;
                int signStartX = x + 15;
                int signY      = y + height - 2 - signHeight;
                
                int cliStart = y + 1;
                int cliEnd   = cliStart;
                for(int i=0; i<childCount; ++i)cliEnd += children[i].getHeight();
                owner.showOverlay(signStartX,signY,signWidth,signHeight,cliStart,cliEnd - cliStart);
                break;
            }
            case 3:
                duration  = 300;
                nextState = 0;
                slideEndY  = GameCanvas.screenHeight;
                slideStartY   = y;
                owner.reset();
                break;
        }
        // Each state starts at slideStartY, the first end of its slide.
        y = slideStartY;
    }

    public final void advance(final int ms) {
        // advance internal clock
        elapsed += ms;
        
        // A negative duration makes the state wait for onInput rather than a timer.
        if (duration >= 0) {
            if(elapsed > duration) {
                // Once time is up the next state takes over without a last move to slideEndY,
                // since its setState places y itself.
                setState(nextState);
                return;
            } else if(y != slideEndY) {
                // pos runs from 0 to 16384 as elapsed goes from 0 to duration, so 150 ms into a
                // 300 ms slide gives 8192; the start and end are each passed twice to cubicInterp.
                int pos = ((elapsed << 14) / duration);
                y = owner.cubicInterp(slideStartY,slideStartY,slideEndY,slideEndY,pos);
            }
        }
    }

    public final int onInput(int nKey) {
        if(nKey != 0) {
            
            if(state == 2) {
                
                // Each child may clear or change key bits before the next child sees them. If any
                // of bits 7, 8, 9 or 21 is left over, the dialog closes.
                for(int i=0; i<childCount; ++i)
                    nKey = children[i].handleKeys(nKey);                
                if(((nKey & (1 << 7)) != 0) || ((nKey & (1 << 8)) != 0) || ((nKey & (1 << 21)) != 0) || ((nKey & (1 << 9)) != 0)) {
                    setState(3);
                }
            }
        }
        
        // Always returns 0, whatever the keys or state.
        return 0;
    }
    
    public final void draw() {
        int cw = GameCanvas.screenWidth;
        int ch = GameCanvas.screenHeight;
        int cx = x + (width >> 1);
        
        int WIDGET_COLOR         = 0x5b5b5b;
        int WIDGET_COLOR_OUTLINE = 0x191919;
                    
        // Only state 0 is skipped; every other state, -1 included, draws at the current y.
        if(state == 0)return;
        
        // draw background
        GameText u = owner.gameText;        
        
        owner.setClip(0,0,cw,ch);
        
        // Fills the panel, draws one-pixel outline rows above and below it, then refills the
        // inside with the outline colour, leaving a one-pixel rim of the lighter colour.
        owner.fillRect(x,y,width,height,WIDGET_COLOR);
        owner.fillRect(x,y - 1,width,1,WIDGET_COLOR_OUTLINE);
        owner.fillRect(x,y + height,width,1,WIDGET_COLOR_OUTLINE);
        
        owner.fillRect(x+1,y + 1,width-2,height-2,WIDGET_COLOR_OUTLINE);

        // draw the background sprite
        if(backgroundSprite != -1) {                
            owner.drawSprite(backgroundSprite,cx - (owner.spriteWidth(backgroundSprite) >> 1),y + ( height >> 1) - (owner.spriteHeight(backgroundSprite) >> 1));
        }

        // layout components
        int cy = y + 1;
        // Children stack from one pixel below the top, in the order they were added, each centred
        // on the panel's middle column.
        for(int i=0; i<childCount; ++i) {
            int cH = children[i].getHeight();
            int cW = children[i].getWidth();
            
            int cx0 = cx - (cW >> 1);
            children[i].draw(cx0,cy);

            cy += cH;
        }

        // layout done button
        int signHeight = owner.getRowHeight();
        int signWidth  = width - 30;
        int signStartX = x + 15;
        int signY       = y + height - 2 - signHeight;
        // The bar receives the time spent in state 2, and 0 in any other state.
        int signDocked  = (state == 2) ? elapsed : 0;

        owner.drawHighlightBar(signStartX,signY,signWidth,signDocked);

        // Text is drawn black on the bar, and the font colour is then set back to white.
        owner.bodyFont.setColor(0);
        owner.bodyFont.drawString(u.strings[17],0,u.strings[17].length(),signStartX + (signWidth >> 1),signY + (signHeight >> 1),5);
        owner.bodyFont.setColor(0xFFFFFF);
    }

    public final void release() {
        if(backgroundSprite != -1)
            owner.releaseImageRef(backgroundSprite);

        for(int i=0; i<childCount; ++i) {
            children[i].release();
            children[i] = null;
        }
        children   = null;
        capacity   = 0;
        childCount = 0;
    }

    public final void addChild(LayoutItem child) throws Exception {
        // Capacity grows by only one, so each add past capacity copies the whole array; the copy
        // keeps the first childCount entries and leaves the new slot null.
        if(childCount == capacity) {
            ++capacity;

            LayoutItem[] pOC = children;
            children = new LayoutItem[capacity];

            for(int i=0; i<capacity; ++i) {
                children[i] = null;
                
                if(i < childCount)
                    children[i] = pOC[i];
            }
        }
        ++childCount;
        children[childCount - 1] = child;
        // Each child is opened as it is added, and layout then reruns to fit its height.
        children[childCount - 1].open();
        
        layout();
    }
    
    public PopupDialog(GameCanvas owner) {
        this.owner = owner;
        capacity   = 0;
        childCount = 0;
        children   = null;
        next       = null;
        // backgroundSprite must be -1 before the first layout, which reads it.
        this.backgroundSprite = -1;
        
        width = GameCanvas.screenWidth;

        layout();

        // As width equals the screen width, x works out to 0.
        this.x = (GameCanvas.screenWidth >> 1) - (width >> 1);
        
        // State -1 has no timer; state 1 is the one that slides the panel in.
        setState(-1);
    }    
}

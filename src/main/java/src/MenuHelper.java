package src;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the options panels of the menu, how to play and about, and takes taps on their
 * back button.
 */
final class MenuHelper {
    private MainMenuCanvas menu;

    MenuHelper(MainMenuCanvas menu) {
        this.menu = menu;
    }

    final void drawHowToPlay(Graphics g) {
        this.drawLines(g, new String[]{"HOW TO PLAY", "Left/Right: steer", "Avoid the cars", "Nos car: speed up", "Fuel car: refill", "Left soft: pause", "Select: go/resume", "Right soft: menu"});
    }

    final void drawAbout(Graphics g) {
        this.drawLines(g, new String[]{"ABOUT", "A road racing game", "Press 1 for the", "privacy policy"});
    }

    private void drawLines(Graphics g, String[] lines) {
        g.setFont(this.menu.menuFont);
        g.setColor(25, 25, 25);
        int y = MainMenuCanvas.bannerHeight + this.menu.menuFont.getHeight() / 2;
        for (int i = 0; i < lines.length; ++i) {
            // Anchor 17 is TOP|HCENTER.
            g.drawString(lines[i], ScreenUtil.width / 2, y, 17);
            y += this.menu.menuFont.getHeight();
        }
    }

    /** A release on the back button does what the right soft key does. */
    final void handlePointer(int x, int y) {
        if (x > ScreenUtil.width - MainMenuCanvas.backButton.getWidth() && y > ScreenUtil.height - MainMenuCanvas.backButton.getHeight()) {
            this.menu.state = this.menu.stateMain;
            this.menu.selectedIndex = this.menu.playIndex;
        }
    }
}

package src;

import java.util.TimerTask;

/**
 * The race's tick: advances the race while it runs, then the on-screen messages, then paints.
 */
final class RepaintTask extends TimerTask {
    private RacingCanvas canvas;

    RepaintTask(RacingCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        if (RacingCanvas.started && !RacingCanvas.menuOpen && this.canvas.mode == this.canvas.state) {
            this.canvas.updateScroll();
            this.canvas.spawnTraffic();
            this.canvas.updateCarLane();
            this.canvas.updateLanes();
        }
        this.canvas.tickEffects();
        this.canvas.refresh();
    }
}

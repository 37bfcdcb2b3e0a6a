/*
 * Shows a dialog box with a portrait and three text lines taken from the numbered speeches in
 * GameData. bind must supply the data before a speech is selected; selectStage then loads the
 * portrait the speech names plus two frame images, show draws them each frame, and hide releases
 * the images. Speeches chain through their next field, which currentFrame follows one step per
 * call.
 */
package unnamed;

public final class SpeechBox
{

    private GameCanvas canvas;
    private GameData world;
    public int index;
    private boolean looping;
    private int offsetX;
    /**
     * Number of the following speech in the chain; -1 means there is none.
     */
    private int frameCount;
    private int tick;

    public SpeechBox()
    {

        frameCount = -1;
        offsetX = -1;
        index = -1;
    }

    public final void bind(GameCanvas c, GameData w)
    {
        canvas = c;
        world = w;
    }

    public final void select(int i)
    {
        selectStage(i, true);
    }

    public final boolean isFinished()
    {
        return frameCount == -1;
    }

    /**
     * Moves the box to the speech stored in frameCount and returns that speech's own next number,
     * or -1 at the end of the chain; an out-of-range number leaves the box unchanged and is
     * returned as is.
     */
    public final int currentFrame()
    {
        if (frameCount == -1)
        {
            return -1;
        }
        this.select(frameCount);
        return frameCount;
    }

    public final void selectStage(int index, boolean looping)
    {
        // stage indices are 1-based
        if (0 < index && index <= world.speechCount)
        {
            this.index = index;
        }
        else
        {
            return;
        }
        tick = 0;
        this.looping = looping;
        // Portrait numbers are 1-based too; portrait 1 loads image 105 into slot 46.
        offsetX = world.speeches[index - 1].portrait - 1;
        frameCount = world.speeches[index - 1].next;
        GameCanvas.images[46] = null;
        GameCanvas.loadImage(46, 105 + offsetX);
        GameCanvas.loadImage(18, 76);
        GameCanvas.loadImage(19, 77);
    }

    public final void show()
    {
        drawStage(true);
    }
    
    /**
     * The images are always drawn, the text and marker only when draw is true; nothing is drawn
     * before a speech is selected.
     */
    private void drawStage(boolean draw)
    {
        if (index == -1)
        {
            return;
        }
        GameCanvas.drawSpriteAt(46, 10, 48);
        GameCanvas.drawSpriteAt(19, 72, 74);
        GameCanvas.drawSpriteAt(18, 88, 47);
        
        if (draw)
        {
            GameCanvas.screen.setColor(0);
            Speech w = world.speeches[index - 1];
            GameCanvas.drawTextLeft(w.lines[0], 93, 64);
            GameCanvas.drawTextLeft(w.lines[1], 93, 82);
            GameCanvas.drawTextLeft(w.lines[2], 93, 100);
            // tick wraps at 4096; the test reads bit 2, so the marker shows on ticks 1-3, hides on
            // 4-7 and shows again on 8-11.
            tick = 0xFFF & (tick + 1);
            // blinks every four ticks
            if ((tick >> 2 & 0x01) == 0 && looping)
            {
                // The marker appears only for looping selections, as made through select.
                GameCanvas.drawClippedSprite(4,
                        155,
                        106, 12, 6, 0, 0);
            }
        }
    }

    public final void hide()
    {
        GameCanvas.clearImage(46);
        GameCanvas.clearImage(18);
        GameCanvas.clearImage(19);
    }
}

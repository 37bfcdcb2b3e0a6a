package unnamed;

public final class StageController
{

    private GameCanvas canvas;
    private World world;
    public int index;
    private boolean looping;
    private int offsetX;
    private int frameCount;
    private int tick;

    public StageController()
    {

        frameCount = -1;
        offsetX = -1;
        index = -1;
    }

    public final void bind(GameCanvas c, World w)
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
        if (0 < index && index <= world.stageCount)
        {
            this.index = index;
        }
        else
        {
            return;
        }
        tick = 0;
        this.looping = looping;
        offsetX = world.stages[index - 1].posX - 1;
        frameCount = world.stages[index - 1].posY;
        GameCanvas.images[46] = null;
        GameCanvas.loadImage(46, 105 + offsetX);
        GameCanvas.loadImage(18, 76);
        GameCanvas.loadImage(19, 77);
    }

    public final void show()
    {
        drawStage(true);
    }
    
    private void drawStage(boolean draw)
    {
        if (index == -1)
        {
            return;
        }
        GameCanvas.drawImage(46, 10, 48);
        GameCanvas.drawImage(19, 72, 74);
        GameCanvas.drawImage(18, 88, 47);
        
        if (draw)
        {
            GameCanvas.graphics.setColor(0);
            Waypoint w = world.stages[index - 1];
            GameCanvas.drawString(w.labels[0], 93, 64);
            GameCanvas.drawString(w.labels[1], 93, 82);
            GameCanvas.drawString(w.labels[2], 93, 100);
            tick = 0xFFF & (tick + 1);
            // blinks every four ticks
            if ((tick >> 2 & 0x01) == 0 && looping)
            {
                GameCanvas.drawImagePart(4,
                        155,
                        106, 12, 6, 0, 0);
            }
        }
    }

    public final void hide()
    {
        GameCanvas.unloadImage(46);
        GameCanvas.unloadImage(18);
        GameCanvas.unloadImage(19);
    }
}

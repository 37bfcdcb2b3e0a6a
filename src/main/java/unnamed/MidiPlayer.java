package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer implements Runnable
{

    public Thread thread = new Thread(this);
    private Player player;
    public int playingId = -1;
    public int requestedId = -1;
    public int playedLoops;
    public int loops;

    public MidiPlayer()
    {
        player = null;
        playedLoops = 0;
        loops = 0;
        thread.start();
    }

    // polls for requested tracks
    public final void run()
    {
        while (true)
        {
            if (requestedId >= 0)
            {
                stop();
                try
                {
                    (player = Manager.createPlayer(getClass().getResourceAsStream(
                            new StringBuffer().append("/").append(requestedId).append(".mid").
                            toString()), "audio/midi")).realize();
                    player.prefetch();
                    player.setLoopCount(loops);
                    player.start();
                }
                catch (Exception ex)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (Exception e)
                    {
                    }
                    continue;
                }
                playingId = requestedId;
                playedLoops = loops;
                requestedId = -1;
                loops = 0;
            }
            try
            {
                Thread.sleep(100);
            }
            catch (Exception ex1)
            {
            }
        }
    }

    public final void request(int id)
    {
        if (id >= 0)
        {
            requestedId = id;
            loops = -1;
        }
    }

    public final void requestLoop(int id, int loops1)
    {
        if (id >= 0)
        {
            this.requestedId = id;
            this.loops = loops1;
        }
    }

    public final void stop()
    {
        if (player == null)
        {
            return;
        }
        try
        {
            player.close();
            player = null;
        }
        catch (Exception e)
        {
        }
        playingId = -1;
        playedLoops = 0;
    }
}

/*
 * Plays MIDI resources on a background thread that polls every 100 ms for a requested track.
 * Callers set requestedId and loops under the object's lock through request or requestLoop; run
 * takes a snapshot, closes any current player, loads /<id>.mid, and starts it with the loop count.
 * A failed load leaves the request in place, so it is retried on a later poll.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer implements Runnable
{

    /**
     * Created with this object as its task and started by the constructor, so polling begins as
     * soon as the player exists.
     */
    public Thread thread = new Thread(this);
    private Player player;
    public int playingId = -1;
    /**
     * Track waiting to be started, or -1 when none; loops holds its loop count.
     */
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
            int id, count;
            synchronized (this)
            {
                id = requestedId;
                count = loops;
            }
            if (id >= 0)
            {
                // The previous track is closed before each new one is loaded.
                stop();
                try
                {
                    (player = Manager.createPlayer(getClass().getResourceAsStream(
                            new StringBuffer().append("/").append(id).append(".mid").
                            toString()), "audio/midi")).realize();
                    player.prefetch();
                    player.setLoopCount(count);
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
                playingId = id;
                playedLoops = count;
                synchronized (this)
                {
                    // a request made while this one started stays for the next poll
                    if (requestedId == id && loops == count)
                    {
                        requestedId = -1;
                        loops = 0;
                    }
                }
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

    public final synchronized void request(int id)
    {
        if (id >= 0)
        {
            requestedId = id;
            // A loop count of -1 makes the player repeat without end.
            loops = -1;
        }
    }

    public final synchronized void requestLoop(int id, int loopCount)
    {
        if (id >= 0)
        {
            this.requestedId = id;
            this.loops = loopCount;
        }
    }

    /**
     * Closes and drops the current player, if any, and resets the playing state.
     */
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

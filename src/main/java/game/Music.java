/*
 * Plays audio through the Mobile Media API from packed resource files that start with a table of
 * clip names and offsets. loadPlayers turns a whole pack into prefetched Players that fill
 * bgmPlayers and the two sceneMusic banks, and loadMusicClip pulls one clip from /bin/music.bin on
 * demand for an empty scene slot. playBgm streams a single named track and keeps at most one in
 * bgmPlayer, while the stop methods halt players that are started. CGame.soundOn gates every
 * start, and the current scene bank index comes from CGame.player.motion[20].
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class Music
{

    /**
     * Set by playSceneMusic for any valid request, even while sound is off.
     */
    public static int lastSoundId;
    private static String currentMusicName;
    private static Player bgmPlayer;
    public static Player bgmPlayers[];
    private static Player sceneMusic[][];

    private static String mimeTypeOf(String name)
    {
        // Chooses the MIME type from the name's ending; for example, theme.mid gives audio/midi.
        return name.endsWith("amr") ? "audio/amr" : name.endsWith("mid") ? "audio/midi" : name.endsWith("wav") ? "audio/x-wav" : name.endsWith("3gp") ? "audio/3gp" : "";
    }

    /**
     * Pack layout: a signed byte count, then count pairs of a UTF name and an int offset, then one
     * closing offset. Clip data follows the table, with offsets measured from the table's end. For
     * count 3, offsets 0, 1200, 3000 and end 5000, clip 1 skips 1200 bytes and reads 1800.
     */
    private static Player loadMusicClip(int clipIndex)
    {
        InputStream stream;
        try
        {
            stream = RandomUtil.openStream("/bin/music.bin");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            stream = null;
        }
        Player player;
        if (stream == null)
        {
            System.out.println("");
            player = null;
        }
        else
        {
            try
            {
                DataInputStream dataIn = new DataInputStream(stream);
                // Every name is read to advance the stream, but only the requested clip's name is
                // kept, to pick its MIME type.
                byte count = dataIn.readByte();
                int[] offsets = new int[count + 1];
                String name = "";
                for (int i = 0; i < count; i++)
                {
                    if (i == clipIndex)
                    {
                        name = dataIn.readUTF();
                        offsets[i] = dataIn.readInt();
                    }
                    else
                    {
                        dataIn.readUTF();
                        offsets[i] = dataIn.readInt();
                    }
                }

                offsets[count] = dataIn.readInt();
                // DataInputStream reads straight from stream, so skipping on stream counts from
                // the end of the table.
                stream.skip(offsets[clipIndex]);
                byte[] data = new byte[offsets[clipIndex + 1] - offsets[clipIndex]];
                dataIn.readFully(data);
                dataIn.close();
                ByteArrayInputStream bufferStream = new ByteArrayInputStream(data);
                player = null;
                try
                {
                    // If creation or preparation throws, the result is null or a Player that did
                    // not finish realize and prefetch.
                    player = Manager.createPlayer(new DataInputStream(bufferStream), mimeTypeOf(name));
                    player.realize();
                    player.prefetch();
                }
                catch (MediaException e)
                {
                    e.printStackTrace();
                    System.out.println("");
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    System.out.println("");
                }
            }
            catch (IOException e)
            {
                System.out.println("");
                player = null;
            }
        }
        return player;
    }

    public static final void loadSceneMusic()
    {
        // Each bank is loaded once, from /bin/music_0.bin and /bin/music_1.bin. A filled slot is
        // kept, and a slot left null by a failed load is retried on the next call.
        if (sceneMusic == null)
        {
            sceneMusic = new Player[2][];
        }
        for (int i = 0; i < 2; i++)
        {
            if (sceneMusic[i] == null)
            {
                sceneMusic[i] = new Player[8];
                sceneMusic[i] = loadPlayers((new StringBuffer()).append("/bin/music_").append(i).append(".bin").toString());
            }
        }

        // Runs after loading, once the temporary clip buffers are no longer referenced here.
        System.gc();
    }

    public static void playSceneMusic(int scene, int soundId, int loops)
    {
        // Ids of -1 or out of range, and banks not yet loaded, are ignored. An empty slot is
        // filled from /bin/music.bin using the same id, and a clip already in state 400 (STARTED)
        // is not restarted.
        if (soundId != -1 && sceneMusic != null && sceneMusic[scene] != null && soundId < sceneMusic[scene].length)
        {
            lastSoundId = soundId;
            if (CGame.soundOn)
            {
                if (sceneMusic[scene][soundId] == null)
                {
                    sceneMusic[scene][soundId] = loadMusicClip(soundId);
                }
                try
                {
                    if (sceneMusic[scene][soundId].getState() != 400)
                    {
                        sceneMusic[scene][soundId].setLoopCount(loops);
                        try
                        {
                            sceneMusic[scene][soundId].start();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void playBgm(String name, int loops)
    {
        if (CGame.soundOn)
        {
            try
            {
                // A started player with the same trimmed name keeps playing, and any other started
                // track is stopped and closed before the new one opens. Every Error and Exception
                // below is swallowed, so a failed load simply leaves no new track playing.
                if (bgmPlayer != null && bgmPlayer.getState() == 400)
                {
                    if (currentMusicName.toString().trim().equals(name.toString().trim()))
                    {
                        return;
                    }
                    bgmPlayer.stop();
                    bgmPlayer.close();
                    bgmPlayer = null;
                }
                currentMusicName = name;
                Player player = Manager.createPlayer(RandomUtil.openStream((new StringBuffer()).append("/bin/").append(name).toString()), mimeTypeOf(name.toString().trim()));
                player.realize();
                player.prefetch();
                bgmPlayer = player;
                // A loop count of -1 repeats the track without end.
                player.setLoopCount(-1);
                bgmPlayer.start();
            }
            catch (Error e)
            {
            }
            catch (Exception e) { }
        }
    }

    /**
     * Stops only a player in state 400. bgmPlayer is also closed, while array players stay open
     * and can be started again.
     */
    private static void stopPlayer(Player player)
    {
        try
        {
            if (player != null && player.getState() == 400)
            {
                player.stop();
                if (player == bgmPlayer)
                {
                    player.close();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void playSound(Player player, int loops)
    {
        if (CGame.soundOn)
        {
            try
            {
                // Starts the player once when it is not already started.
                if (player.getState() != 400)
                {
                    player.setLoopCount(1);
                    player.start();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private static Player[] loadPlayers(String path)
    {
        Player[] players;
        try
        {
            InputStream stream = RandomUtil.openStream(path);
            DataInputStream dataIn = new DataInputStream(stream);
            // Uses the same table as loadMusicClip, but clips are read back to back right after
            // it, so each length is the difference of consecutive offsets and the data must begin
            // straight after the table.
            byte count = dataIn.readByte();
            String[] names = new String[count];
            int[] offsets = new int[count + 1];
            for (int i = 0; i < count; i++)
            {
                names[i] = dataIn.readUTF();
                offsets[i] = dataIn.readInt();
            }

            offsets[count] = dataIn.readInt();
            players = new Player[count];
            for (int i = 0; i < count; i++)
            {
                byte[] data = new byte[offsets[i + 1] - offsets[i]];
                dataIn.readFully(data);
                ByteArrayInputStream bufferStream = new ByteArrayInputStream(data);
                try
                {
                    // A clip that fails to build leaves its slot null or unprepared while later
                    // clips still load; an IOException on the pack makes the whole result null.
                    players[i] = Manager.createPlayer(new DataInputStream(bufferStream), mimeTypeOf(names[i]));
                    players[i].realize();
                    players[i].prefetch();
                }
                catch (MediaException e)
                {
                    e.printStackTrace();
                    System.out.println("");
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    System.out.println("");
                }
            }

            dataIn.close();
            stream.close();
        }
        catch (IOException e)
        {
            System.out.println("");
            players = null;
        }
        return players;

    }

    public static void reloadBgm()
    {
        // Closes every old player before loading a fresh set from /bin/music.bin, so no closed
        // Player stays referenced.
        if (bgmPlayers != null)
        {
            for (int i = 0; i < bgmPlayers.length; i++)
            {
                if (bgmPlayers[i] != null)
                {
                    bgmPlayers[i].close();
                }
                bgmPlayers[i] = null;
            }

            bgmPlayers = null;
        }
        bgmPlayers = loadPlayers("/bin/music.bin");
    }

    public static void stopAll()
    {
        int i = 0;

        if (bgmPlayer != null)
        {
            stopPlayer(bgmPlayer);
        }
        if (bgmPlayers != null)
        {
            for (int j = 0; j < bgmPlayers.length; j++)
            {
                stopPlayer(bgmPlayers[j]);
            }

        }
        // Scene clips are stopped only when CGame.player exists, using its motion[20] as the bank
        // index.
        if (CGame.player != null)
        {
            for (; i < sceneMusic[CGame.player.motion[20]].length; i++)
            {
                stopPlayer(sceneMusic[CGame.player.motion[20]][i]);
            }

        }
    }

    public final void playScene(int soundId, int unused)
    {
        // Plays one pass of the clip from the current player's scene bank.
        playSceneMusic(CGame.player.motion[20], soundId, 1);
    }
}

/*
 * Plays an MP3 byte stream by alternating two players, each built from a byte-array copy of the
 * next chunk of input. A reader thread running run fills whichever buffer has no player,
 * optionally copying each read to a dump stream, then realizes and prefetches a player for it.
 * play waits for the first fill, starts that player and launches the next fill. When a player
 * reports end of media, playerUpdate stops the current fill, starts the other player, closes the
 * finished one and refills its buffer, until release clears everything.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class StreamPlayer
    implements Runnable, PlayerListener
{
	public StreamPlayer(StringItem statusitem, StringItem inputitem, StringItem firstbufferitem, StringItem secondbufferitem)
    {
        statusItem = statusitem;
        inputItem = inputitem;
		firstBufferItem = firstbufferitem;
		secondBufferItem = secondbufferitem;
    }

	/**
	 * Blocks the caller until the first buffer is full or the source ends, holding this object's
	 * lock throughout, so playerUpdate and release wait until the first player and the second
	 * reader are both started.
	 */
	public final synchronized void play(InputStream inputstream, OutputStream outputstream, int bufferSize)
	{
		statusItem.setText("Bufferizing...");
		sourceStream = inputstream;
		dumpStream = outputstream;
        try
        {
			// A size too large for the heap lands in the Throwable catch, which releases and shows
			// the error.
			firstBuffer = new byte[bufferSize];
			secondBuffer = new byte[bufferSize];
        }
        catch(Throwable t)
        {
			release();
			statusItem.setText(t.toString());
            return;
        }
		firstBufferItem.setText("0%");
		secondBufferItem.setText("0%");
		totalBytes = 0;
		inputItem.setText(Integer.toString(totalBytes));
		readerThread = new Thread(this);
		readerThread.start();
		if(readerThread.isAlive())
			try
			{
				readerThread.join();
			}
			catch(InterruptedException interruptedexception) { }
		statusItem.setText("Starting player...");
		try
		{
			firstPlayer.start();
			readerThread = new Thread(this);
			readerThread.start();
			statusItem.setText("Player started");
		}
		catch(Exception exception)
		{
			release();
			statusItem.setText(exception.toString());
		}
	}

	public final synchronized void release()
	{
		statusItem.setText("Closing player...");
		reading = false;
		// Clearing reading ends the fill loop after its current read returns; the join waits for
		// that so players and buffers are not dropped while run still uses them.
		if(readerThread != null && readerThread.isAlive())
			try
			{
				readerThread.join();
			}
			catch(InterruptedException interruptedexception) { }
		if(firstPlayer != null)
		{
			firstPlayer.close();
			firstPlayer = null;
		}
		if(secondPlayer != null)
		{
			secondPlayer.close();
			secondPlayer = null;
		}
		firstBuffer = null;
		secondBuffer = null;
		sourceStream = null;
		if(dumpStream != null)
			try
			{
				dumpStream.close();
			}
			catch(Exception exception) { }
		dumpStream = null;
		statusItem.setText("Player closed");
	}

    public final synchronized void playerUpdate(Player player, String event, Object eventData)
    {
		// Only the end of this object's own players matters. Stopping the fill early means the
		// next player gets only what was read so far, for example half its buffer if half had
		// arrived.
		if(event.equals(PlayerListener.END_OF_MEDIA) && (player == firstPlayer || player == secondPlayer))
		{
			reading = false;
			if(readerThread.isAlive())
				try
				{
					readerThread.join();
				}
				catch(InterruptedException interruptedexception) { }
			try
			{
				if(player == firstPlayer)
				{
					secondPlayer.start();
					firstPlayer.close();
					firstPlayer = null;
				}
				else
				{
					firstPlayer.start();
					secondPlayer.close();
					secondPlayer = null;
				}
				readerThread = new Thread(this);
				readerThread.start();
			}
			catch(Exception exception)
			{
				release();
				statusItem.setText(exception.toString());
			}
		}
    }

    /**
     * Chooses its buffer by whether firstPlayer exists: null means the first buffer, otherwise the
     * second, which alternates because playerUpdate nulls the finished player before starting the
     * next fill. Reading stops when the buffer is full, the source ends or reading is cleared.
     */
    public final void run()
    {
        try
        {
			reading = true;
			int i = 0;
			if(firstPlayer == null)
			{
				int read;
				if(dumpStream != null)
					do
					{
						if((read = sourceStream.read(firstBuffer, i, firstBuffer.length - i)) < 0)
							break;
						dumpStream.write(firstBuffer, i, read);
						i += read;
						totalBytes += read;
						// Progress is the filled share of the buffer, for example 262144 of 524288
						// bytes shows 50%.
						firstBufferItem.setText(Integer.toString(i * 100 / firstBuffer.length) + "%");
						inputItem.setText(Integer.toString(totalBytes));
					} while(reading && read > 0 && i < firstBuffer.length);
				else
					do
					{
						if((read = sourceStream.read(firstBuffer, i, firstBuffer.length - i)) < 0)
							break;
						i += read;
						totalBytes += read;
						firstBufferItem.setText(Integer.toString(i * 100 / firstBuffer.length) + "%");
						inputItem.setText(Integer.toString(totalBytes));
					} while(reading && read > 0 && i < firstBuffer.length);
				firstPlayer = Manager.createPlayer(new ByteArrayInputStream(firstBuffer, 0, i), "audio/mpeg");
				firstPlayer.realize();
				firstPlayer.prefetch();
				firstPlayer.addPlayerListener(this);
			}
			else
			{
				int read;
				if(dumpStream != null)
					do
					{
						if((read = sourceStream.read(secondBuffer, i, secondBuffer.length - i)) < 0)
							break;
						dumpStream.write(secondBuffer, i, read);
						i += read;
						totalBytes += read;
						secondBufferItem.setText(Integer.toString(i * 100 / secondBuffer.length) + "%");
						inputItem.setText(Integer.toString(totalBytes));
					} while(reading && read > 0 && i < secondBuffer.length);
				else
					do
					{
						if((read = sourceStream.read(secondBuffer, i, secondBuffer.length - i)) < 0)
							break;
						i += read;
						totalBytes += read;
						secondBufferItem.setText(Integer.toString(i * 100 / secondBuffer.length) + "%");
						inputItem.setText(Integer.toString(totalBytes));
					} while(reading && read > 0 && i < secondBuffer.length);
				secondPlayer = Manager.createPlayer(new ByteArrayInputStream(secondBuffer, 0, i), "audio/mpeg");
				secondPlayer.realize();
				secondPlayer.prefetch();
				secondPlayer.addPlayerListener(this);
			}
        }
        catch(Exception exception)
        {
			statusItem.setText(exception.toString());
        }
    }

	private Player firstPlayer;
	private Player secondPlayer;
	private byte firstBuffer[];
	private byte secondBuffer[];
	private InputStream sourceStream;
	private OutputStream dumpStream;
	private Thread readerThread;
	private StringItem statusItem;
	/**
	 * Volatile because other threads clear it to stop the fill loop in run.
	 */
	private volatile boolean reading;
	private StringItem firstBufferItem;
	private StringItem secondBufferItem;
	private StringItem inputItem;
	/**
	 * Counts bytes read since play began, across all buffer fills.
	 */
	private int totalBytes;
}

/*
 * Presents a form for a stream host, request path, buffer size and dump directory, and keeps those
 * four values in record 1 of the "IcyRadio" record store, reloaded at construction and rewritten
 * on each Start. Start sends an HTTP/1.0 GET over a raw socket, shows the header lines, optionally
 * opens a dump file and then hands the socket input to StreamPlayer on a new thread. The socket,
 * input stream, file connection and player are shared with disconnect, which Start, Stop and
 * destroyApp call to end the previous session before anything new is opened.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet
    implements CommandListener
{
    private Form form = new Form("IcyRadio");
    private TextField addressField = new TextField("Address", "host:port", 256, TextField.URL);
    private TextField requestField;
    private TextField bufferField;
    private TextField dumpField;
    private StringItem statusItem;
    private StringItem responseItem;
    private StringItem inputItem;
    private StringItem firstBufferItem;
    private StringItem secondBufferItem;
    private SocketConnection socketConnection;
    /**
     * A non-null value marks a live session; disconnect tests only this field, so it must be set
     * once the socket opens and cleared after teardown.
     */
    private InputStream inputStream;
    private StreamPlayer player;
    /**
     * Kept open while the dump file is written so disconnect can close it; null when dump setup
     * failed.
     */
    private FileConnection fileConnection;

    public Main()
    {
        form.append(addressField);
        requestField = new TextField("Request", "/page", 256, TextField.URL);
        form.append(requestField);
        // Parsed as the size in bytes of each of the player's two buffers, so twice this amount is
        // allocated; 524288 means two 512 KiB arrays.
        bufferField = new TextField("Buffer", "524288", 20, TextField.NUMERIC);
        form.append(bufferField);
        dumpField = new TextField("Dump", "disc:/path/", 256, TextField.ANY);
        form.append(dumpField);
        statusItem = new StringItem("Status: ", "");
        statusItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE | statusItem.getLayout());
        form.append(statusItem);
        inputItem = new StringItem("Input: ", "");
        inputItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE | inputItem.getLayout());
        form.append(inputItem);
        firstBufferItem = new StringItem("Buffer A: ", "");
        firstBufferItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE | firstBufferItem.getLayout());
        form.append(firstBufferItem);
        secondBufferItem = new StringItem("Buffer B: ", "");
        secondBufferItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE | secondBufferItem.getLayout());
        form.append(secondBufferItem);
        responseItem = new StringItem("Response:\n", "");
        responseItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE | responseItem.getLayout());
        form.append(responseItem);
        form.addCommand(new Command("Start", Command.OK, 1));
        form.addCommand(new Command("Stop", Command.STOP, 2));
        form.addCommand(new Command("Exit", Command.EXIT, 3));
        form.setCommandListener(this);
        // Created once and reused across sessions, since release clears its state for the next
        // play.
        player = new StreamPlayer(statusItem, inputItem, firstBufferItem, secondBufferItem);
        RecordStore store;
        try
        {
            // Passing true creates the store on first launch; an empty store means nothing was
            // saved, so the defaults above stay.
            store = RecordStore.openRecordStore("IcyRadio", true);
            if(store.getNumRecords() == 0)
            {
                store.closeRecordStore();
                return;
            }
            // Fields are read in the order commandAction writes them: address, request, buffer,
            // dump; a malformed record throws and the status shows the exception, keeping whatever
            // fields were already set.
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            addressField.setString(stream.readUTF());
            requestField.setString(stream.readUTF());
            bufferField.setString(stream.readUTF());
            dumpField.setString(stream.readUTF());
            stream.close();
            store.closeRecordStore();
        }
        catch(Exception exception)
        {
            statusItem.setText(exception.toString());
        }
    }

    /**
     * Reads one header line byte by byte, dropping carriage returns and turning each byte into a
     * char, so "ICY 200 OK\r\n" yields "ICY 200 OK". At end of stream it returns what was read,
     * which is empty once the stream is exhausted, so the caller's header loop stops there as
     * well.
     */
    private static String readLine(InputStream inputstream)
        throws IOException
    {
        StringBuffer stringbuffer = new StringBuffer();
        int c;
        // stops at the end of the line or the end of the stream
        while((c = inputstream.read()) != '\n' && c != -1)
            if(c != '\r')
                stringbuffer.append((char)c);

        return stringbuffer.toString();
    }

    /**
     * Acts only when a session is live. The player is released after the socket closes, which
     * stops its reader thread and closes the dump stream; the file connection is closed last with
     * failures ignored. If closing the input or socket throws, the later steps are skipped and the
     * fields keep their values.
     */
    private void disconnect()
    {
        if(inputStream != null)
        {
            try
            {
                responseItem.setText("");
                statusItem.setText("Closing connection...");
                inputStream.close();
                socketConnection.close();
                player.release();
                inputStream = null;
                socketConnection = null;
                try
                {
                    if(fileConnection != null)
                    {
                        fileConnection.close();
                        fileConnection = null;
                    }
                }
                catch(Exception exception) { }
                statusItem.setText("Connection closed");
            }
            catch(Exception exception)
            {
                statusItem.setText(exception.toString());
            }
        }
    }

    public void startApp()
    {
        Display.getDisplay(this).setCurrent(form);
    }

    public void pauseApp()
    {
        notifyPaused();
    }

    public void destroyApp(boolean unconditional)
    {
        // Ends any live session before the MIDlet exits; the Exit command also comes through here.
        disconnect();
        notifyDestroyed();
    }

    public void commandAction(Command command, Displayable displayable)
    {
        switch(command.getCommandType())
        {
        case Command.OK:
            // Any earlier session is closed first so its socket and player state do not overlap
            // the new one.
            disconnect();
            try
            {
                // Settings are saved before connecting, in the order the constructor reads them;
                // record 1 is added on first use and overwritten afterwards. A failure here is
                // only reported and the connection still goes ahead.
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                dataoutputstream.writeUTF(addressField.getString());
                dataoutputstream.writeUTF(requestField.getString());
                dataoutputstream.writeUTF(bufferField.getString());
                dataoutputstream.writeUTF(dumpField.getString());
                byte data[] = bytearrayoutputstream.toByteArray();
                dataoutputstream.close();
                RecordStore recordstore = RecordStore.openRecordStore("IcyRadio", true);
                if(recordstore.getNumRecords() == 0)
                    recordstore.addRecord(data, 0, data.length);
                else
                    recordstore.setRecord(1, data, 0, data.length);
                recordstore.closeRecordStore();
            }
            catch(Exception exception)
            {
                statusItem.setText(exception.toString());
            }
            try
            {
                OutputStream outputstream;
                statusItem.setText("Establishing connection...");
                socketConnection = (SocketConnection)Connector.open("socket://" + addressField.getString());
                inputStream = socketConnection.openInputStream();
                statusItem.setText("Sending request...");
                outputstream = socketConnection.openOutputStream();
                // The trailing blank line completes the HTTP/1.0 request; the output stream is not
                // kept, while the input stays open for the body.
                outputstream.write(("GET " + requestField.getString() + " HTTP/1.0\r\n\r\n").getBytes());
                outputstream.flush();
                outputstream = null;
                statusItem.setText("Reading response...");
                String response = "";
                String line;
                // Header lines are collected up to the first empty line, which separates headers
                // from audio data, leaving the input positioned at the first body byte.
                while((line = readLine(inputStream)).length() > 0)
                    response = response + line + "\n";
                responseItem.setText(response);
                // If the field does not parse, 1000000 is used and written back so the field shows
                // the size applied.
                int bufferSize = 1000000;
                try
                {
                    bufferSize = Integer.parseInt(bufferField.getString());
                }
                catch(NumberFormatException numberformatexception)
                {
                    bufferField.setString(Integer.toString(bufferSize));
                }
                statusItem.setText("Starting dump...");
                try
                {
                    // The per-stream directory is address plus request with ':' and '/' replaced
                    // by '_', so host:8000 and /live give host_8000_live under the dump prefix.
                    String streamName = addressField.getString() + requestField.getString();
                    String dumpDirectory = dumpField.getString() + streamName.replace(':', '_').replace('/', '_') + '/';
                    fileConnection = (FileConnection)Connector.open("file:///" + dumpDirectory);
                    if(!fileConnection.exists())
                        fileConnection.mkdir();
                    fileConnection.close();
                    // The file name is the current time in milliseconds in upper-case base 36, for
                    // example 1000 gives RS.mp3, so each Start writes a new file.
                    String dumpPath = dumpDirectory + Long.toString(System.currentTimeMillis(), 36).toUpperCase() + ".mp3";
                    fileConnection = (FileConnection)Connector.open("file:///" + dumpPath);
                    fileConnection.create();
                    outputstream = fileConnection.openOutputStream();
                }
                catch(Exception exception)
                {
                    // Any failure in dump setup only turns dumping off: the player receives a null
                    // dump stream and just plays.
                    if(outputstream != null)
                    {
                        try
                        {
                            outputstream.close();
                        }
                        catch(Exception ignored) { }
                        outputstream = null;
                    }
                    if(fileConnection != null)
                    {
                        try
                        {
                            fileConnection.close();
                        }
                        catch(Exception ignored) { }
                        fileConnection = null;
                    }
                }
                final InputStream stream = inputStream;
                final OutputStream dumpStream = outputstream;
                final int size = bufferSize;
                // buffering waits for the stream, so it runs beside the commands
                new Thread()
                {
                    public void run()
                    {
                        player.play(stream, dumpStream, size);
                    }
                }.start();
                // Reached only on success; any exception above goes to the catch, which shows it
                // and returns.
                break;
            }
            catch(Exception exception)
            {
                statusItem.setText(exception.toString());
                return;
            }

        case Command.STOP:
            disconnect();
            break;

        case Command.EXIT:
            destroyApp(false);
            break;
        }
    }
}

/*
 * Drives the radio midlet through MicroEmulator's headless launcher and checks it against a
 * one-shot local server thread that streams an ICY reply. Each test calls serve to open the
 * server, then start, which launches the midlet, fills the form's text fields and sends OK. After
 * that the test polls the form's labelled items with await until the expected status, counters or
 * buffer levels show. The server thread and the test share socket, request and closed, which is
 * why they are volatile. tearDown closes the socket, exits the midlet if it is still current, and
 * closes the server, in that order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs IcyRadio in MicroEmulator's headless launcher against a radio server on 127.0.0.1.
public class MainTest
{
    /**
     * A fresh directory per run keeps settings and dumps left by earlier runs out of these tests.
     */
    private static final File HOME = new File("target/home-" + System.currentTimeMillis());
    private static byte[] tone; // about two and a half buffers of 2500 bytes
    private ServerSocket server;
    private volatile Socket socket;
    private boolean stall;
    private volatile String request;
    private volatile boolean closed;
    private MIDlet midlet;
    private Form form;

    @BeforeClass
    public static void setUpClass() throws Exception
    {
        // Set before any launch, so the emulator's record store and its file system root under
        // HOME; dump looks there for the recorded files.
        System.setProperty("user.home", HOME.getAbsolutePath());
        tone = Files.readAllBytes(new File("src/test/resources/tone.mp3").toPath());
    }

    @After
    public void tearDown() throws Exception
    {
        if(socket != null)
            socket.close();
        // Skipped when the test already exited or a different midlet is current, so EXIT is not
        // sent twice.
        if(midlet != null && MIDletBridge.getCurrentMIDlet() == midlet)
            command(Command.EXIT);
        if(server != null)
            server.close();
    }

    // answers one request with ICY headers and the tone, again and again while endless,
    // or once and then nothing until the client closes while stalled
    private String serve(final boolean endless) throws Exception
    {
        // Port 0 picks a free port, the backlog is 1 and the socket binds to loopback only; the
        // thread accepts just one client.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread() {
            public void run()
            {
                try
                {
                    socket = server.accept();
                    InputStream in = socket.getInputStream();
                    String head = "";
                    // Reads the request one byte at a time until the blank line that ends the HTTP
                    // header.
                    while(!head.endsWith("\r\n\r\n"))
                        head += (char)in.read();
                    request = head.trim();
                    OutputStream out = socket.getOutputStream();
                    out.write("ICY 200 OK\r\nicy-name: Test\r\n\r\n".getBytes());
                    // The do-while writes the tone at least once; when endless, it repeats until a
                    // write throws because the client closed, and the catch then sets closed.
                    do
                        out.write(tone);
                    while(endless);
                    // Blocks until the client closes; a read of -1 means end of stream.
                    if(stall)
                        closed = in.read() < 0;
                    socket.close();
                }
                catch(Exception exception)
                {
                    closed = true;
                }
            }
        }.start();
        return "127.0.0.1:" + server.getLocalPort();
    }

    private void launch() throws Exception
    {
        // Uses file-backed record stores and the file system implementation, so settings and dumps
        // land under HOME.
        Headless.main(new String[] {"--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem", "Main"});
        midlet = MIDletBridge.getCurrentMIDlet();
        // The form is read only once it is the current displayable; reading it earlier could
        // return another screen or null.
        await(() -> Display.getDisplay(midlet).getCurrent() instanceof Form);
        form = (Form)Display.getDisplay(midlet).getCurrent();
    }

    private static void await(BooleanSupplier condition) throws Exception
    {
        // Polls every 20 ms for up to 20 seconds, then fails with "timed out".
        long deadline = System.currentTimeMillis() + 20000;
        while(!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    private Item item(String label)
    {
        // The loop has no bound; a missing label ends it when Form.get throws
        // IndexOutOfBoundsException.
        for(int i = 0; ; i++)
            if(form.get(i).getLabel().equals(label))
                return form.get(i);
    }

    private String text(String label)
    {
        Item item = item(label);
        return item instanceof StringItem ? ((StringItem)item).getText() : ((TextField)item).getString();
    }

    private int input()
    {
        // The "0" prefix turns an empty field into 0; for example "2500" becomes "02500", which
        // parses to 2500.
        return Integer.parseInt("0" + text("Input: ")); // empty until the player is given the stream
    }

    private void start(String address, String buffer, String dump) throws Exception
    {
        launch();
        ((TextField)item("Address")).setString(address);
        ((TextField)item("Request")).setString("/radio");
        ((TextField)item("Buffer")).setString(buffer);
        ((TextField)item("Dump")).setString(dump);
        command(Command.OK);
    }

    /**
     * The command has an empty label and priority 1, so only its type tells the listener which
     * action to run.
     */
    private void command(int type)
    {
        ((CommandListener)midlet).commandAction(new Command("", type, 1), form);
    }

    private File dump(String address)
    {
        File[] files = new File(HOME, ".microemulator/filesystem/c/" + address.replace(':', '_') + "_radio").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".mp3"));
        return files[0];
    }

    @Test
    public void startPlaysFromOneBufferToTheOther() throws Exception
    {
        String address = serve(true);
        start(address, "2500", "disc:/path/");
        assertEquals("GET /radio HTTP/1.0", request);
        assertEquals("ICY 200 OK\nicy-name: Test\n", text("Response:\n"));
        await(() -> text("Status: ").equals("Player started"));
        // More than two 2500-byte buffers must have arrived and buffer B must be full.
        await(() -> input() > 2 * 2500 && text("Buffer B: ").equals("100%"));
        assertEquals("Player started", text("Status: "));
        // With the dump set to disc:/path/, no file named after the address may appear anywhere
        // under HOME.
        assertTrue(Files.walk(HOME.toPath()).noneMatch(path -> path.toString().contains(address.replace(':', '_'))));
    }

    @Test
    public void dumpRecordsTheBytesReceived() throws Exception
    {
        String address = serve(true);
        start(address, "2500", "c/");
        await(() -> input() > 2 * 2500);
        byte[] dump = Files.readAllBytes(dump(address).toPath());
        // The server repeats the tone, so byte i of the dump must equal tone byte i modulo the
        // tone length.
        for(int i = 0; i < dump.length; i++)
            assertEquals(tone[i % tone.length], dump[i]);
        assertTrue(dump.length > 2500);
    }

    @Test
    public void settingsAreRemembered() throws Exception
    {
        start(serve(true), "4096", "e/");
        command(Command.EXIT);
        launch();
        // Only the port is compared, because the port is what differs from run to run.
        assertEquals(server.getLocalPort(), Integer.parseInt(text("Address").split(":")[1]));
        assertEquals("/radio", text("Request"));
        assertEquals("4096", text("Buffer"));
        assertEquals("e/", text("Dump"));
    }

    @Test
    public void stopClosesTheConnection() throws Exception
    {
        String address = serve(true);
        start(address, "2500", "c/");
        await(() -> text("Status: ").equals("Player started"));
        command(Command.STOP);
        assertEquals("Connection closed", text("Status: "));
        String input = text("Input: ");
        long length = dump(address).length();
        // No open descriptor of this process may point at the dump file once STOP has been sent.
        for(File file : new File("/proc/self/fd").listFiles())
            assertNotEquals(dump(address).getCanonicalPath(), file.getCanonicalPath());
        await(() -> closed);
        // After the server sees the close, neither the input count nor the dump length may grow.
        assertEquals(input, text("Input: "));
        assertEquals(length, dump(address).length());
    }

    @Test
    public void exitDestroysTheMidletAndClosesTheConnection() throws Exception
    {
        start(serve(true), "2500", "disc:/path/");
        command(Command.EXIT);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        await(() -> closed);
    }

    @Test
    public void bufferThatIsNotANumberIsReset() throws Exception
    {
        start(serve(false), "", "disc:/path/");
        // An empty buffer field is replaced by 1000000.
        assertEquals("1000000", text("Buffer"));
        await(() -> text("Status: ").equals("Player started"));
    }

    @Test(timeout = 20000)
    public void stalledStreamCanBeStoppedWhileBuffering() throws Exception
    {
        stall = true;
        // The 10000-byte buffer is larger than the single tone the stalled server sends, so the
        // player stays in buffering.
        start(serve(false), "10000", "disc:/path/");
        await(() -> input() == tone.length);
        assertEquals("Bufferizing...", text("Status: "));
        command(Command.STOP);
        assertEquals("Connection closed", text("Status: "));
        await(() -> closed);
    }

    @Test
    public void addressWhereNothingListensShowsTheException() throws Exception
    {
        String address = serve(false);
        // Closing the server first leaves nothing listening on that port, so the connect attempt
        // fails.
        server.close();
        start(address, "2500", "disc:/path/");
        assertTrue(text("Status: "), text("Status: ").contains("Exception"));
    }

    @Test
    public void streamThatEndsPlaysItsLastPart() throws Exception
    {
        String address = serve(false);
        start(address, "2500", "c/");
        // After two full 2500-byte buffers, buffer A holds the remainder; a 6250-byte tone, for
        // example, gives (6250 - 5000) * 100 / 2500 = 50%.
        await(() -> text("Buffer A: ").equals((tone.length - 2 * 2500) * 100 / 2500 + "%"));
        assertEquals(tone.length, input());
        assertArrayEquals(tone, Files.readAllBytes(dump(address).toPath()));
        assertEquals("Player started", text("Status: "));
    }
}

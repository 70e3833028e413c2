/*
 * Robolectric tests that drive the app's main, registration and news screens against a local
 * RecruitServer, and check the stored login session. Before each test a new server is started and
 * the JVM's HTTPS proxy properties point at its proxy port, so HTTPS connections that follow those
 * properties reach it. AsyncTask work goes to a paused executor and runs only when settle() drains
 * it and then idles the main looper. open() and launch() build a screen and settle it, so
 * assertions see the screen after the server's answer. Tests change the server's settings or
 * registrants between launches to steer what the screens show.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zentador.mis.BeritaActivity;
import com.zentador.mis.FormRegisterActivity;
import com.zentador.mis.MainActivity;
import com.zentador.mis.R;
import com.zentador.mis.SessionManager;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OprecTest {
    /**
     * AsyncTask work waits here until settle() calls runAll, so a test controls when the server is
     * contacted.
     */
    final PausedExecutorService background = new PausedExecutorService();
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Created anew in each startServer, so registrants and settings changed by one test do not
     * carry into the next.
     */
    RecruitServer server;

    @Before
    public void startServer() throws Exception {
        server = new RecruitServer("stubs/recruit.properties");
        // Host and port send proxied HTTPS connections to the server's CONNECT proxy instead of
        // the site's real address.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
        // Must run before any screen is built, so tasks started while a screen is created wait in
        // background until settle().
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** Opens the screen that the intent names, as Android would, and waits for its AsyncTask. */
    ActivityController<? extends Activity> open(Intent intent) throws Exception {
        // The intent must name an explicit component; loading the class by name lets the launcher
        // intent work without knowing its target, and asSubclass throws if the class is not an
        // Activity.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so any request started in
        // those steps is queued before settle runs.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller;
    }

    ActivityController<? extends Activity> launch() throws Exception {
        return open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /**
     * Order matters: running background tasks posts their results to the main looper, and idling
     * afterwards delivers them to the screen.
     */
    void settle() {
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void registerOnServer(String nrp) {
        // The reply is register, PARTS, Success, PARTS, id, so part 2 is the id: the first
        // registrant gives id 1. An NRP already registered gets a two-part Failed reply, where
        // index 2 throws.
        String id = server.register(Map.of("nama", "Budi", "nrp", nrp)).split(RecruitServer.PARTS)[2];
        // Storing the server's id in the session makes later launches act for that registrant.
        new SessionManager(context).createLoginSession(id, "Budi", nrp);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Checks only the view's own visibility; a VISIBLE view inside a hidden parent still counts as
     * shown.
     */
    static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void launcherStartsOnTheRegisterPanelAndRestartsWhenBackInFront() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        Activity main = controller.get();
        assertTrue(main instanceof MainActivity);
        assertTrue(shown(main, R.id.link_register));
        assertFalse(shown(main, R.id.link_proses));
        assertEquals(server.settings.getProperty("registration"), text(main, R.id.tvRegister));

        main.findViewById(R.id.btn_register).performClick();
        assertEquals(FormRegisterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btn_pengumuman).performClick();
        assertEquals(BeritaActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Coming back to the front must start a new MainActivity and finish this one.
        controller.pause().resume();
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());

        // With the server stopped the proxy refuses connections, so the launch's request fails and
        // the screen must toast the connection error.
        server.stop();
        launch();
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registeredInPhaseOneSeesTheThanksWithoutNews() throws Exception {
        registerOnServer("5114100001");
        Activity main = launch().get();
        assertFalse(shown(main, R.id.link_register));
        assertTrue(shown(main, R.id.link_proses));
        assertTrue(text(main, R.id.pengumumantv).startsWith("Terimakasih telah melakukan registrasi"));
        assertFalse(shown(main, R.id.btn_pengumuman));
    }

    @Test
    public void laterPhaseShowsClosedNotQualifiedOrTheAnnouncement() throws Exception {
        // Any phase other than 1 makes the server send the announcement text instead of the
        // registration text.
        server.settings.setProperty("phase", "2");
        Activity main = launch().get();
        assertTrue(shown(main, R.id.link_proses));
        assertTrue(text(main, R.id.pengumumantv).endsWith("sudah ditutup."));
        assertFalse(shown(main, R.id.btn_pengumuman));

        registerOnServer("5114100001");
        main = launch().get();
        assertTrue(text(main, R.id.pengumumantv).contains("belum memenuhi kualifikasi"));
        assertFalse(shown(main, R.id.btn_pengumuman));

        // The server splits passed on commas and matches the NRP exactly, so 5114100001 in second
        // place counts as passed.
        server.settings.setProperty("passed", "5114100099,5114100001");
        main = launch().get();
        assertEquals(server.settings.getProperty("announcement"), text(main, R.id.pengumumantv));
        assertTrue(shown(main, R.id.btn_pengumuman));

        // The news flag is passed through in the phase reply and must hide the news button even
        // for a passed registrant.
        server.settings.setProperty("news", "0");
        assertFalse(shown(launch().get(), R.id.btn_pengumuman));
    }

    @Test
    public void registrationChecksTheFormThenRegistersEachNrpOnce() throws Exception {
        Activity form = open(new Intent(context, FormRegisterActivity.class)).get();
        // Order matches fill(): name, NRP, CV link, IP, motivation; the empty motivation must trip
        // the all-fields check.
        String[] values = {"Budi Santoso", "5114100001", "http://cv.example/budi", "3.51", ""};
        fill(form, values);
        form.findViewById(R.id.btn_submit).performClick();
        assertEquals("Semua field harus diisi", ShadowToast.getTextOfLatestToast());

        values[4] = "Belajar bersama";
        fill(form, values);
        form.findViewById(R.id.btn_submit).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Anda belum menyetujui komitmen"));
        assertFalse(shown(form, R.id.popup));

        ((CheckBox) form.findViewById(R.id.bersedia)).setChecked(true);
        form.findViewById(R.id.btn_submit).performClick();
        assertTrue(shown(form, R.id.popup));
        // Child 1 cancels, so after settle the server must still have no registrant.
        popupButton(form, 1).performClick();
        assertFalse(shown(form, R.id.popup));
        settle();
        assertTrue(server.registrants.isEmpty());

        popupButton(form, 0).performClick();
        settle();
        // The server numbers registrants by count from 1, so the first gets id 1, which the form
        // must save in the session.
        assertEquals("Budi Santoso", server.registrants.get("1").get("nama"));
        assertEquals("1", new SessionManager(context).getId());
        assertTrue(form.isFinishing());

        Activity again = open(new Intent(context, FormRegisterActivity.class)).get();
        fill(again, values);
        // Clicking the hidden popup's confirm button reaches its listener directly; the repeated
        // NRP gets Failed, so the form toasts and stays open.
        popupButton(again, 0).performClick();
        settle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Register gagal"));
        assertEquals(1, server.registrants.size());
        assertFalse(again.isFinishing());

        server.stop();
        popupButton(again, 0).performClick();
        settle();
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
    }

    static void fill(Activity form, String... values) {
        int[] fields = {R.id.nama, R.id.nrp, R.id.cv, R.id.ip, R.id.motivasi};
        // values needs at least five entries or this loop throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i++)
            ((TextView) form.findViewById(fields[i])).setText(values[i]);
    }

    static View popupButton(Activity form, int index) {
        // Assumes the popup is a ViewGroup whose child 0 confirms and child 1 cancels.
        return ((ViewGroup) form.findViewById(R.id.popup)).getChildAt(index);
    }

    @Test
    public void newsShowsTitleAndContentWithLineBreaks() throws Exception {
        // The server sends each newline as a placeholder, so the news screen must turn it back
        // into a line break.
        server.settings.setProperty("news.content", "Wawancara hari Senin.\nBawa CV cetak.");
        Activity news = open(new Intent(context, BeritaActivity.class)).get();
        assertEquals(server.settings.getProperty("news.title"), text(news, R.id.judul));
        assertEquals("Wawancara hari Senin.\nBawa CV cetak.", text(news, R.id.konten));

        server.stop();
        open(new Intent(context, BeritaActivity.class));
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sessionSurvivesANewSessionManager() {
        // With nothing stored yet, checkLogin gives 0.
        assertEquals(Integer.valueOf(0), new SessionManager(context).checkLogin());
        new SessionManager(context).createLoginSession("7", "Budi", "5114100001");
        // A new manager must read the same stored values, showing the session outlives the
        // instance that wrote it.
        SessionManager later = new SessionManager(context);
        assertEquals(Integer.valueOf(1), later.checkLogin());
        assertEquals("7", later.getId());
        assertEquals(Map.of("nama", "Budi", "nrp", "5114100001"), later.getUserDetails());
    }
}

/*
 * Checks the coin commands against a GameServer backed by the platform server, started at the port
 * and path of the app's API endpoint. A purchase goes from the app to the game server, which
 * creates the platform transaction. The confirmation answer then decides whether it is closed or
 * cancelled, and the reply goes back to callCallback. The game server's request log is checked
 * after a series of purchases, and with the network off a purchase never leaves the app. The
 * finally block stops both servers even when a check fails.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.ralnevan.android.PlatformHost;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;

import java.net.URI;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.game.GameServer;
import standin.platform.PlatformServer;

/** The coin commands: the balance button, the bank, and purchaseItem through the game server and the platform. */
@RunWith(RobolectricTestRunner.class)
public class BridgeCoinsTest {
    private Dot dot;

    @Test
    public void balanceButtonBankAndPurchasesWithTheirErrors() throws Exception {
        PlatformServer server = PlatformHost.start();
        dot = DotHost.launch(true);
        GameServer game = new GameServer(server);
        URI api = URI.create(AppConfig.getApiEndpoint());
        // Serves the path of the app's API endpoint on its port, so the app's purchase requests
        // reach this game server.
        game.start(api.getPort(), api.getPath());
        try {
            PlatformHost.login("u1");
            server.setBalance("u1", 300);
            // The game login adds GET /api/token and GET /api/login to the request log.
            DotHost.gameLogin();

            DotHost.command(dot, "nativefn:showBalanceButton{\"left\":10,\"top\":20,\"width\":200,\"height\":40}");
            BalanceButton button = PlatformHost.find(dot.getGameViewController().getFrameView(), BalanceButton.class);
            Dot.AutofitFrame frame = DotBootController.getAutofitFrame();
            WGFAbsoluteLayout.LayoutParams at = (WGFAbsoluteLayout.LayoutParams) button.getLayoutParams();
            // The top is mapped into the frame: viewRect.top + round(20 × viewScale). With
            // viewScale 1.5 and viewRect.top 0 it is 30.
            assertEquals(frame.viewRect.top + Math.round(20 * frame.viewScale), at.top);
            PlatformHost.await(() -> button.getText().toString().equals("300"));

            // Bought by GET: the game server closes the platform transaction, the coins go and the button shows it.
            purchase(1, "GET", 2);
            // Accepting confirms the purchase and returns the transaction id. Two potions at 100
            // each take the 300 balance to 100.
            String id = DotHost.confirmTransaction(true);
            List<String> replies = DotHost.replies(1);
            assertEquals("[callCallback(1, {\"err\":null, \"resultString\":'{\"success\":true,\"transactionId\":\"" + id
                    + "\",\"balance\":100,\"items\":{\"potion\":2}}'});]", replies.toString());
            assertEquals("closed", server.transactionState(id));
            PlatformHost.await(() -> button.getText().toString().equals("100"));

            // Cancelled (POST): 10003, the transaction cancelled; too few coins: 10002, cancelled too.
            purchase(2, "POST", 1);
            // Declining replies with 10003 and cancels the transaction.
            id = DotHost.confirmTransaction(false);
            assertEquals("[callCallback(2, {\"err\":{\"errorCode\":10003}, \"resultString\":''});]",
                    DotHost.replies(1).toString());
            assertEquals("canceled", server.transactionState(id));
            purchase(3, "POST", 2);
            // Two potions cost 200 against a balance of 100, so the reply is 10002. The cancel is
            // then awaited.
            id = DotHost.confirmTransaction(true);
            assertEquals("[callCallback(3, {\"err\":{\"errorCode\":10002}, \"resultString\":''});]",
                    DotHost.replies(1).toString());
            // A copy the lambda can capture, since id is reassigned.
            String error = id;
            PlatformHost.await(() -> "canceled".equals(server.transactionState(error)));
            // The GET purchase created and closed its transaction. The two POST purchases only
            // created theirs.
            assertEquals("[GET /api/token, GET /api/login, GET /api/transaction/create, GET /api/transaction/close, "
                    + "POST /api/transaction/create, POST /api/transaction/create]", game.takeRequests().toString());

            // No network: 10002 at once, nothing sent.
            DotHost.network(false);
            assertEquals("[callCallback(4, {\"err\":{\"errorCode\":10002}, \"resultString\":''});]", purchase(4, "GET", 1).toString());
            assertTrue(game.takeRequests().isEmpty());
            DotHost.network(true);

            DotHost.command(dot, "nativefn:hideBalanceButton{}");
            assertNull(PlatformHost.find(dot.getGameViewController().getFrameView(), BalanceButton.class));
            // Showing and then hiding the label leaves the frame with the same number of children.
            int views = dot.getGameViewController().getFrameView().getChildCount();
            DotHost.command(dot, "nativefn:showBalanceLabel{\"left\":0,\"top\":0,\"width\":100,\"height\":20,\"alpha\":255,"
                    + "\"red\":0,\"green\":0,\"blue\":0,\"align\":\"left\"}");
            DotHost.command(dot, "nativefn:hideBalanceLabel{}");
            assertEquals(views, dot.getGameViewController().getFrameView().getChildCount());
            // Clears the queue, so the next started activity is the bank.
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            DotHost.command(dot, "nativefn:openBankDialog{}");
            assertEquals("/_bank", Uri.parse(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                    .getStringExtra("default_url")).getPath());
        } finally {
            game.stop();
            server.stop();
        }
    }

    private List<String> purchase(int callback, String method, int potions) {
        // One item priced 100 with the given quantity. This JSON is Uri-encoded into
        // billing_params, and the create and close paths are the game server's routes.
        String items = "{\"items\":[{\"item\":{\"id\":\"potion\",\"name\":\"Potion\",\"price\":100},\"quantity\":" + potions + "}]}";
        return DotHost.command(dot, "nativefn:purchaseItem{\"callback\":" + callback
                + ",\"create_transaction_path\":\"/api/transaction/create\",\"close_transaction_path\":\"/api/transaction/close\""
                + ",\"billing_params\":\"" + Uri.encode(items) + "\",\"method\":\"" + method + "\"}");
    }
}

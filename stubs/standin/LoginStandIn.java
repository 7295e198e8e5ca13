/*
 * Stand-in for Facebook's web pages (login and the feed and requests dialogs), a sign-in service
 * that these machines can't reach. It does what the page does for the player: it ends the SDK's
 * web dialog by sending it to the address Facebook's page would redirect to.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.LoginActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class LoginStandIn {

	/**
	 * Runs the LoginActivity that host started for result and answers its login page with token,
	 * granting permissions, or with a refusal when token is null; LoginActivity's result goes back
	 * to host's onActivityResult, as Android would hand it.
	 */
	public static void login(Activity host, GraphStandIn graph, String token, String... permissions)
			throws InterruptedException {
		IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, started.intent);
		shadowOf(controller.get()).setCallingPackage(host.getPackageName());
		controller.setup();
		if (token == null) {
			redirect("fbconnect://success?error=access_denied&error_reason=user_denied");
		} else {
			graph.grant(token, permissions);
			// Every token here lasts 3600 seconds, and granted_scopes lists exactly the
			// permissions passed. Facebook's page sets the lifetime itself and grants only what
			// the player approves.
			redirect("fbconnect://success#access_token=" + token + "&expires_in=3600&granted_scopes="
					+ String.join(",", permissions));
		}
		// after new permissions LoginActivity checks the new token with the Graph server first
		idleUntil(() -> controller.get().isFinishing());
		Intent result = shadowOf(controller.get()).getResultIntent();
		shadowOf(host).receiveResult(started.intent, shadowOf(controller.get()).getResultCode(), result);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds, for at most 5 s: the SDK answers on other threads. */
	public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return done.getAsBoolean();
	}

	/** Ends the web dialog shown last as Facebook's page does, by redirecting it to url. */
	public static void redirect(String url) {
		WebView view = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}

	/** Address the web dialog shown last loaded: Facebook's page with the dialog's parameters. */
	public static String loadedUrl() {
		return shadowOf(webView(ShadowDialog.getLatestDialog().getWindow().getDecorView())).getLastLoadedUrl();
	}

	private static WebView webView(View view) {
		if (view instanceof WebView)
			return (WebView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = webView(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}
}

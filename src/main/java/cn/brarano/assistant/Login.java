/*
 * Launcher activity that either forwards straight to the store list or, when the login button is
 * pressed, checks that both fields are non-empty and posts them through AsyncPost. A successful
 * response is handed to API.login.parse before the store list opens, and a failure shows the code
 * and message in a toast.
 */
package cn.brarano.assistant;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.brarano.assistant.Interface.AsyncResponse;
import cn.brarano.assistant.asynctask.AsyncPost;

/**
 * The launcher: signs the agent in with account and password. With "autoLogin" (true unless given)
 * and a token already kept in API.login, the store list opens at once.
 */
public class Login extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		if (getIntent().getBooleanExtra("autoLogin", true) && API.login.token() != null) {
			OpenStores();
		}
	}

	private void OpenStores() {
		startActivity(new Intent(this, StoreList.class));
		// Finishing here means back from the store list does not return to this screen.
		finish();
	}

	public void doLogin(View source) {
		String[] values = new String[2];
		String[] fields = new String[] { "account", "password" };
		for (int i = 0; i < fields.length; i++) {
			// Field names double as view ids and, with a tip_ prefix, as string ids; the first
			// empty field toasts its tip and stops the login.
			int stringId = getResources().getIdentifier(fields[i], "id", getPackageName());
			values[i] = ((EditText) findViewById(stringId)).getText().toString();
			if (values[i].equals("")) {
				stringId = getResources().getIdentifier("tip_" + fields[i], "string", getPackageName());
				Toast.makeText(this, stringId, Toast.LENGTH_SHORT).show();
				return;
			}
		}

		AsyncPost asyncPost = new AsyncPost(this);
		asyncPost.setOnAsyncResponse(new AsyncResponse(){
			@Override
			public void onSuccess(String data) {
				API.login.parse(data);
				OpenStores();
			}
			@Override
			public void onExcept() {
			}
			@Override
			public void onFailed(int code, String error) {
				Toast.makeText(Login.this, "ERROR("+code+")："+error, Toast.LENGTH_LONG).show();
			}
		});
		asyncPost.execute(API.login.url(), API.login.data("login", values[0], values[1]));
	}
}

package lanrira.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

/**
 * Sample screen. button1 logs in with fixed gateway and credentials, and button2 logs out.
 */
public class SslNoViewTest extends Activity implements LoginCallback,PrirarixLanriraCallback{
	Button button1;
	Button button2;
	Lanrira lanrira;
	LoginCallback loginCallback;
	Loginactivity mLoginactivity;
	/**
	 * Passed as the gateway address in host:port form; the intent extra "gw_ip" overrides it.
	 */
	String gw_ip = "192.168.197.113:2443";
	String un = "demo_user";
	String pwd = "YOUR_PASSWORD";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		loginCallback = this;
		super.onCreate(savedInstanceState);
		if (getIntent().getStringExtra("gw_ip") != null) {
			gw_ip = getIntent().getStringExtra("gw_ip");
		}
		setContentView(R.layout.activity_ssl_no_view_test);
		
		
		button1 = (Button) findViewById(R.id.button1);
		button1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each click registers this activity again, so repeated clicks deliver every state
				// change more than once.
				lanrira = Lanrira.getInstance(SslNoViewTest.this);
				lanrira.initPrirarixLanriraCallback(SslNoViewTest.this);
				
				lanrira.doVpnlogin(gw_ip, un, pwd);
				
			}
		});
		
		button2 = (Button) findViewById(R.id.button2);
		button2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				lanrira = Lanrira.getInstance(SslNoViewTest.this);
				lanrira.doVpnLogout();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ssl_no_view_test, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void getLoginErrInfo(String result) {
		Toast.makeText(this, result, Toast.LENGTH_LONG).show();
	}

	@Override
	public void vpnNetInfo(final String meg) {
		// Shows each state string passed by Lanrira.stateChange; the tunnel's thread calls it, so the
		// toast goes to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), meg, Toast.LENGTH_LONG).show();
			}
		});
	}

}

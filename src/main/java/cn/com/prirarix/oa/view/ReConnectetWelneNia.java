/*
 * Stands in for the RDP session screen: the RDP engine is a renderer and is not rebuilt here, so the
 * screen looks the bookmark up and shows which desktop it opens (host, user, screen size).
 */
package cn.com.prirarix.oa.view;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import cn.com.prirarix.oa.R;

import com.welnenia.freerdpcore.presentation.BookmarkActivity;

/**
 * Screen opened with a conRef string extra; it shows the text BookmarkActivity.describe gives for
 * that reference in tvSessionInfo and does nothing else.
 */
public class ReConnectetWelneNia extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_re_connectet_free_rdp);
		TextView info = (TextView) findViewById(R.id.tvSessionInfo);
		// The reference is passed as given, including null when the launching intent carries no
		// conRef extra.
		info.setText(BookmarkActivity.describe(getIntent().getStringExtra("conRef")));
	}
}

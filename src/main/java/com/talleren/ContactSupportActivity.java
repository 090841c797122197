/*
 * Sends the user's support message through a mail app. initUI wires the send button, whose
 * listener checks the text, builds a mailto intent addressed to the support address with the
 * stored name and e-mail in the subject, and hands it to whatever mail app answers.
 */
package com.talleren;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.talleren.ui.AbstractFragmentActivity;

/**
 * Contact support from the settings: the user writes a message, which is sent by e-mail to the
 * support address through the user's own mail app, with the user's name and e-mail in the subject.
 */
public class ContactSupportActivity extends AbstractFragmentActivity {

	private EditText etMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_support);
		initUI();
		setStatusBar();
	}

	@Override
	public void initUI() {
		super.initUI();
		ibtnRight.setVisibility(View.INVISIBLE);
		txtHeader.setText(getString(R.string.contact_support));
		etMessage = (EditText) findViewById(R.id.et_support_message);
		findViewById(R.id.btn_send).setOnClickListener(new SendOnClickListener());
	}

	private class SendOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			String message = etMessage.getText().toString().trim();
			// A message of only spaces counts as empty, since it was trimmed above.
			if (message.isEmpty()) {
				Toast.makeText(ContactSupportActivity.this, R.string.enter_support_message, Toast.LENGTH_SHORT).show();
				return;
			}
			// ACTION_SENDTO with a mailto URI is answered only by apps that handle mailto links.
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.support_email)));
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contact_support) + ": "
					+ appPreferenceManager.getFirstName() + " " + appPreferenceManager.getLastName() + " <"
					+ appPreferenceManager.getEmail() + ">");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			// The screen closes only once a mail app has taken the message; when none can, the
			// text stays in the field and a toast explains why.
			try {
				startActivity(intent);
				hideKeyboard(etMessage);
				finish();
			} catch (ActivityNotFoundException e) {
				Toast.makeText(ContactSupportActivity.this, R.string.no_mail_app, Toast.LENGTH_LONG).show();
			}
		}
	}
}

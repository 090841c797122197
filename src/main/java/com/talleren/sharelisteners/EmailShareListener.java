/*
 * Shares a post through an Android send intent. The post details (link, heading, description,
 * date, author and type) sit in fields, and two private builders assemble them into HTML mail
 * bodies. When the attached view is clicked, onClick sends the subject and the emailText field to
 * whichever app handles plain-text sharing.
 */
package com.talleren.sharelisteners;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;

import com.talleren.utils.AppConstants;

public class EmailShareListener implements AppConstants, View.OnClickListener {
	private Context context;
	private String link;
	private String emailText;
	private String subject;
	private String heading;
	private String desc;
	private String postedDate;
	private String postedBy;
	private String postType;

	public EmailShareListener(Context newContext) {
	}

	@Override
	public void onClick(View v) {

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// Html.fromHtml turns the markup into styled text, so tags such as <b> and <font> become
		// formatting instead of literal text in the mail body.
		sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailText));
		context.startActivity(sendIntent);

	}

	/**
	 * Returns the Mail Text Body for QDay Article.
	 */
	private String getEmailTextForArticle() {

		// Builds the body as a bold heading with a dotted rule under it, followed by labelled
		// Link, Posted Date, Posted By and Post type sections, each separated by blank lines.
		return "<body>" + "<b>" + heading + "<br>..............................</b><br><br>" + "<b><font color='blue'>Link to Qday thread</font></b><br>"
				+ "<a href='" + link + "'>" + link + "</a><br><br>" + "<b><font color='green'>Posted Date :</font></b><br>" + postedDate + "<br><br>"
				+ "<b><font color='green'>Posted By :</font></b><br>" + postedBy + "<br><br>" + "<b><font color='green'>Post type :</font></b><br>"
				+ postType + "</body>";
	}

	/**
	 * Returns the Mail Text Body for Audio,Video,Poll and Question.
	 */
	private String getEmaillTextForA_V_P_Q() {

		// Uses the same layout as the article body, with one difference: a Description section
		// sits between Posted By and Post type.
		return "<body>" + "<b>" + heading + "<br>..............................</b><br><br>" + "<b><font color='blue'>Link to Qday thread</font></b><br>"
				+ "<a href='" + link + "'>" + link + "</a><br><br>" + "<b><font color='green'>Posted Date :</font></b><br>" + postedDate + "<br><br>"
				+ "<b><font color='green'>Posted By :</font></b><br>" + postedBy + "<br><br>" + "<b><font color='green'>Description :</font></b><br>"
				+ desc + "<br><br>" + "<b><font color='green'>Post type :</font></b><br>" + postType + "</body>";
	}

}

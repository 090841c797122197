/*
 * Sends an email with one file attached over the JavaMail API. Server settings and credentials
 * come from a mail.properties resource at the classpath root. Each sendMail overload creates an
 * AsyncTask that first checks the network through the stored Context. It then runs the matching
 * blocking sendMailAsync overload, either with explicit recipients or with recipients read from
 * the mail_to property. Each sendMailAsync returns "SUCCESS" or the message of the exception it
 * caught, which can be null. The task only logs that result, so callers of sendMail learn nothing
 * of the outcome.
 */
package com.talleren.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.talleren.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailUtils {

    private Context context;

    public MailUtils(Context context) {
        this.context = context;
    }


    /**
     * A new task is built on each call because an AsyncTask instance can run only once; execute()
     * must be called from the main thread.
     */
    public void sendMail(String fileName, String subject, String body, String[] receipents) {
        MailSendAsyncTask mailSendAsyncTask = new MailSendAsyncTask(fileName, body, subject,receipents);
        mailSendAsyncTask.execute();
    }

    /**
     * Does all network I/O on the calling thread, so on Android it must run off the main thread,
     * as doInBackground does.
     */
    @SuppressWarnings("WeakerAccess")
    public String sendMailAsync(String fileName, String subject, String body, String[] receipents) {

        final String[] msg = {"SUCCESS"};

        final Properties properties = new Properties();
        // A name with a leading slash is resolved from the classpath root, as the three-argument
        // overload also does.
        URL fileURL = this.getClass().getResource("/mail.properties");
        try{
            InputStream in = fileURL.openStream();
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        }
        catch (IOException e) {
            // In this overload a failed load is only printed; the method goes on with whatever
            // properties were read, and the send step reports its own error.
            e.printStackTrace();
        }

        // Session.getInstance makes a new session each call, and the Authenticator hands over the
        // username and password properties whenever the transport asks for them.
        Session session = Session.getInstance(properties, new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {

                return new PasswordAuthentication(properties.getProperty("username"),
                        properties.getProperty("password"));
            }
        });

        try {

            Message message = new MimeMessage(session);
            message.setFrom(new InternetAddress("from-email@gmail.com"));
            for (String receipent : receipents) {
                // InternetAddress.parse accepts a comma-separated list, so one array entry holding
                // two addresses joined by a comma adds two recipients.
                message.addRecipients(Message.RecipientType.TO, InternetAddress.parse(receipent));
            }
            message.setSubject(subject);
            message.setText(body);

            MimeBodyPart messageBodyPart = new MimeBodyPart();

            messageBodyPart.attachFile(fileName);
            // Only the last path segment is used as the attachment name, so "/sdcard/logs/app.txt"
            // is sent as "app.txt".
            messageBodyPart.setFileName(new File(fileName).getName());
            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(messageBodyPart);

            message.setContent(multipart);

            // Transport.send connects, sends and closes using the session's properties, blocking
            // until done or failed.
            Transport.send(message);

            System.out.println("Done");

        } catch (FileNotFoundException e) {
            // FileNotFoundException must be caught before IOException, its superclass, or the
            // later catch would not compile.
            msg[0] = e.getMessage();
        } catch (MessagingException e) {
            msg[0] = e.getMessage();
        } catch (IOException e) {
            e.printStackTrace();
            msg[0] = e.getMessage();
        } catch (Exception e) {
            msg[0] = e.getMessage();
        }
        return msg[0];
    }

    public void sendMail(String fileName, String subject, String body) {
        MailSendAsyncTask mailSendAsyncTask = new MailSendAsyncTask(fileName, body, subject);
        mailSendAsyncTask.execute();
    }

    /**
     * An inner class, so it reads the outer Context and calls the outer sendMailAsync methods. Its
     * constructors take body before subject, the reverse of sendMail's order, and both call sites
     * pass arguments to match.
     */
    private class MailSendAsyncTask extends AsyncTask<Void, Void, String> {

        private String fileName;
        private String subject;
        private String body;
        private String[] receipents;
        /**
         * Set to 0 by the three-argument constructor (recipients from mail_to) and to 1 by the
         * four-argument one (explicit recipients).
         */
        private int switchCase;

        public MailSendAsyncTask(String fileName, String body, String subject) {
            this.fileName = fileName;
            this.subject = subject;
            this.body = body;
            switchCase = 0;
        }

        public MailSendAsyncTask(String fileName, String body, String subject, String[] receipents) {
            this.fileName = fileName;
            this.subject = subject;
            this.body = body;
            this.receipents = receipents;
            switchCase = 1;
        }

        @Override
        protected String doInBackground(Void... params) {

            String resultFromExecution = null;
            // When offline, no send is attempted and the result is an error JSON built from the
            // slow-connection string resource.
            if (!NetworkUtils.getInstance().isNetworkAvailable(context)) {
                resultFromExecution = CommonUtils.getInstance().getErrorJson(context.getResources().getString(R.string.internet_connection_slow));
            } else {
                switch (switchCase) {
                    case 0:
                        resultFromExecution = sendMailAsync(fileName, subject, body);
                        break;
                    case 1:
                        resultFromExecution = sendMailAsync(fileName, subject, body,receipents);
                        break;
                    default:
                        // Unreachable through the two constructors, which set only 0 or 1.
                        resultFromExecution = null;
                        break;
                }
            }
            return resultFromExecution;
        }

        @Override
        protected void onPostExecute(String resultFromExecution) {
            // Runs on the main thread and only logs the result.
            Logger.debug(resultFromExecution);
            super.onPostExecute(resultFromExecution);
        }
    }

    /**
     * Reads recipients from the mail_to property instead of taking them as an argument.
     */
    public String sendMailAsync(String fileName, String subject, String body) {

        final String[] msg = {"SUCCESS"};

        final Properties properties = new Properties();
        URL fileURL = this.getClass().getResource("/mail.properties");
        try{
            InputStream in = fileURL.openStream();
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        }
        catch (IOException e) {
            // Unlike the other overload, the load error becomes the result and stays unless a
            // later catch replaces it, even if the send goes on to succeed.
            msg[0] =e.getMessage();
        }

        Session session = Session.getInstance(properties, new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {

                return new PasswordAuthentication(properties.getProperty("username"),
                        properties.getProperty("password"));
            }
        });

        try {

            // recipients come from the comma-separated "mail_to" property
            StringTokenizer st = new StringTokenizer(properties.getProperty("mail_to"),",");

            Message message = new MimeMessage(session);
            message.setFrom(new InternetAddress("from-email@gmail.com"));
            // StringTokenizer skips empty tokens, so "a,,b" yields two recipients, "a" and "b".
            while ( st.hasMoreTokens()){
                message.addRecipients(Message.RecipientType.TO, InternetAddress.parse(st.nextToken()));
            }

            message.setSubject(subject);
            message.setText(body);

            MimeBodyPart messageBodyPart = new MimeBodyPart();

            messageBodyPart.attachFile(fileName);
            // Here the full path string, not just the file's name, becomes the attachment name.
            messageBodyPart.setFileName(fileName);
            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(messageBodyPart);

            message.setContent(multipart);

            Transport.send(message);

            System.out.println("Done");

        } catch (FileNotFoundException e) {
            msg[0] = e.getMessage();
        } catch (MessagingException e) {
            msg[0] = e.getMessage();
        } catch (IOException e) {
            e.printStackTrace();
            msg[0] = e.getMessage();
        } catch (Exception e) {
            msg[0] = e.getMessage();
        }
        return msg[0];
    }
}

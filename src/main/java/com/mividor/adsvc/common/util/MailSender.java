/*
 * Sends success or failure emails over SMTP, but only when that kind's throttle interval has
 * passed since it was last sent. The last send time for each kind is kept as epoch seconds in its
 * own file under lastSentPath, so the throttle persists between separate runs. A send reads that
 * file, compares the time, sends, and then rewrites the file. main parses command-line options,
 * applies any overrides through the setters, and sends exactly one email of the chosen kind.
 */
package com.mividor.adsvc.common.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This class throttles emails based on success and failure mails sent since the last run. Success and
 * failure emails are sent with different throttle time in minutes configured via properties
 * successThrottleMinutes and failureThrottleMinutes
 */
public class MailSender {

    /**
     * Epoch zero is the fallback when a timestamp file is missing or unreadable, so the first
     * email of that kind is sent right away.
     */
    private static final Date LAST_SENT_DEFAULT_DATE = new Date(0);
    /**
     * File names created inside lastSentPath. Each holds a single line of epoch seconds.
     */
    final static String LAST_SUCCESS_SENT = "last_success_sent";
    final static String LAST_FAILURE_SENT = "last_failure_sent";

    private String from ;
    private String to;
    private String lastSentPath;
    private int successThrottleMinutes = 24*60; // 1 day
    private int failureThrottleMinutes = 30;

    // default is localhost
    private String smtpHost = "localhost";
    /**
     * Used together with smtpHost when sendEmail builds the session properties.
     */
    private int smtpPort = 25;

    /**
     * @param lastSentPath writable folder where two files will be updated (created if not existed) and read
     */
    public MailSender(String to, String lastSentPath) {
        // If the local hostname cannot be resolved, the stack trace is printed and the sender
        // address ends in "localhost".
        String localMachine = "localhost";
        try {
            localMachine = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        String currentUser = System.getProperty("user.name");
        from = currentUser + "@" + localMachine;

        this.to = to;
        this.lastSentPath = lastSentPath;
    }

    /**
     * @param subject subject for the email
     * @param text body String or the file path to read from
     */
    public void sendSuccessEmail(String subject, String text) {

        String lastSuccessFile = lastSentPath + File.separator + LAST_SUCCESS_SENT;

        Date lastSent = getLastSent(lastSuccessFile);

        // Last sent at 90 s means 90,000 ms plus 1,440 × 60,000 ms, which gives a next allowed
        // send at 86,490,000 ms. The 60000L literal does the multiplication in long arithmetic.
        Date nextSend = new Date(lastSent.getTime() + successThrottleMinutes * 60000L);
        Date now = new Date();
        // Requires strictly after, so a send at exactly nextSend is skipped. The file is updated
        // only when sendEmail returns normally, so a throw leaves the old time and the next run
        // retries.
        if (now.after(nextSend)) {
            sendEmail(subject, text);
            updateLastSent(lastSuccessFile, now);
        }
    }


    /**
     * @param subject subject for the email
     * @param text body String or the file path to read from
     */
    public void sendFailureEmail(String subject, String text) {
        String lastFailureFile = lastSentPath + File.separator + LAST_FAILURE_SENT;
        Date lastSent = getLastSent(lastFailureFile);

        // The default of 30 minutes adds 1,800,000 ms to the last failure time.
        Date nextSend = new Date(lastSent.getTime() + failureThrottleMinutes * 60000L);

        Date now = new Date();
        if (now.after(nextSend)) {
            sendEmail(subject, text);
            updateLastSent(lastFailureFile, now);
        }
    }

    /**
     * Stores epoch seconds, so milliseconds are truncated: 90,500 ms is stored as 90. Write errors
     * are printed, and the next run then sees the older value.
     */
    private void updateLastSent(String filePath, Date sentAt) {
        BufferedWriter lastSentFile = null;
        try {
            // FileWriter replaces the file's contents and creates the file if the folder exists,
            // so only the latest time is kept.
            lastSentFile = new BufferedWriter(new FileWriter(filePath));
            lastSentFile.write(String.valueOf(sentAt.getTime()/1000));
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (lastSentFile != null) {
                try {
                    lastSentFile.close();
                } catch (IOException e) {
                }
            }
        }

    }

    /**
     * Reads the first line as epoch seconds and scales it to milliseconds, so "90" becomes 90,000
     * ms. A missing file, an empty file (a null line makes parseLong throw) or non-numeric text
     * all fall back to epoch zero.
     */
    private Date getLastSent(String filePath) {
        Date lastSent = LAST_SENT_DEFAULT_DATE;
        BufferedReader file = null;
        String line = null;
        try {
            file = new BufferedReader(new FileReader(filePath));
            line = file.readLine();
            lastSent = new Date(Long.parseLong(line)*1000L);
        } catch (Exception e) {
            // Writes epoch zero so the file exists for later runs. A send that follows overwrites
            // it with the real time.
            updateLastSent(filePath, LAST_SENT_DEFAULT_DATE);
        }
        finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                }
            }
        }
        return lastSent;
    }

    private void sendEmail(String subject, String text) {
        String body = text;
        // If text names an existing regular file, its contents become the body. If reading fails,
        // the path string itself is sent as the body.
        if (new File(text).isFile()) {
            try {
                body = FileUtils.readFileToString(new File(text));
            } catch (IOException e) {
            }
        }
        Properties props = new Properties();
        props.put("mail.smtp.host", smtpHost);
        props.put("mail.smtp.port", String.valueOf(smtpPort));
        // getDefaultInstance returns the JVM-wide default session, so the host and port from its
        // first creation stay in effect for later calls.
        Session mailSession = Session.getDefaultInstance(props);
        MimeMessage message = new MimeMessage(mailSession);

        InternetAddress fromAddress = null;
        InternetAddress toAddress = null;
        // Address and sending errors are rethrown unchecked, which also keeps the caller from
        // recording a send time.
        try {
            fromAddress = new InternetAddress(from);
            toAddress = new InternetAddress(to);
        } catch (AddressException e) {
            throw new RuntimeException("failed to send emaiL", e);
        }
        try {
            message.setFrom(fromAddress);
            message.setRecipient(Message.RecipientType.TO, toAddress);
            message.setSubject(subject);
            message.setText(body);
            Transport.send(message);
        } catch (MessagingException e) {
            throw new RuntimeException("failed to send emaiL", e);
        }
    }

    public String getLastSentPath() {
        return lastSentPath;
    }

    /**
     * Affects only later sends. Changing it points both timestamp files at another folder.
     */
    public void setLastSentPath(String lastSentPath) {
        this.lastSentPath = lastSentPath;
    }

    public int getSuccessThrottleMinutes() {
        return successThrottleMinutes;
    }

    public void setSuccessThrottleMinutes(int successThrottleMinutes) {
        this.successThrottleMinutes = successThrottleMinutes;
    }

    public int getFailureThrottleMinutes() {
        return failureThrottleMinutes;
    }

    public void setFailureThrottleMinutes(int failureThrottleMinutes) {
        this.failureThrottleMinutes = failureThrottleMinutes;
    }

    public void setSmtpHost(String smtpHost) {
        this.smtpHost = smtpHost;
    }

    public void setSmtpPort(int smtpPort) {
        this.smtpPort = smtpPort;
    }

    /**
     * Replaces the user@host address the constructor derived.
     */
    public void setFrom(String from) {
        this.from = from;
    }

    /**
     * Throttle options go through Integer.parseInt, so non-numeric text throws
     * NumberFormatException before anything is sent.
     */
    public static void main(String[] args) {
        CommandLine cmd = parseCmdLine(args);
        MailSender sender = new MailSender(cmd.getOptionValue("to"), cmd.getOptionValue("path"));
        String sThrottleMin = cmd.getOptionValue("sThrottleMin");
        if (!StringUtils.isEmpty(sThrottleMin)) {
            sender.setSuccessThrottleMinutes(Integer.parseInt(sThrottleMin));
        }
        String fThrottleMin = cmd.getOptionValue("fThrottleMin");
        if (!StringUtils.isEmpty(fThrottleMin)) {
            sender.setFailureThrottleMinutes(Integer.parseInt(fThrottleMin));
        }
        String from = cmd.getOptionValue("from");
        if (!StringUtils.isEmpty(from)) {
            sender.setFrom(from);
        }
        String subject = cmd.getOptionValue("subject");
        String body = cmd.getOptionValue("body");

        // Without the -success flag, a failure email is sent, using the shorter failure throttle.
        boolean successMail = cmd.hasOption("success");
        if (successMail) {
            sender.sendSuccessEmail(subject, body);
        }
        else {
            sender.sendFailureEmail(subject, body);
        }
        


    }

    /**
     * OptionBuilder keeps its settings in static state until create() consumes them, so each
     * option's calls must finish with create() before the next option starts. The to, path,
     * subject and body options are required.
     */
    private static CommandLine parseCmdLine(String[] args) {
        Options options = new Options();

        OptionBuilder.withArgName("email");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("sender email");
        Option from = OptionBuilder.create("from");
        options.addOption(from);

        OptionBuilder.withArgName("email");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("recipient email ");
        Option to = OptionBuilder.create("to");
        options.addOption(to);


        OptionBuilder.withArgName("path");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("writable folder where two files will be updated (created if not existed) and read");
        Option path = OptionBuilder.create("path");
        options.addOption(path);

        OptionBuilder.withArgName("string");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("subject for the email ");
        Option subject = OptionBuilder.create("subject");
        options.addOption(subject);

        OptionBuilder.withArgName("string");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("body String or the file path to read from ");
        Option bodyStr = OptionBuilder.create("body");
        options.addOption(bodyStr);

        OptionBuilder.withArgName("Minutes");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Optional throttle in minutes for success emails, default 24*60 minutes. ");
        Option sThrottleMin = OptionBuilder.create("sThrottleMin");
        options.addOption(sThrottleMin);


        OptionBuilder.withArgName("Minutes");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Optional throttle in minutes for failure emails, default 30 minutes. ");
        Option fThrottleMin = OptionBuilder.create("fThrottleMin");
        options.addOption(fThrottleMin);

        // A flag that takes no argument. Only its presence is checked.
        Option type = new Option( "success", "if not specified, sending failure emails");
        options.addOption(type);


        CommandLineParser parser = new PosixParser();
        CommandLine cmd;

        try {
// parse the command line arguments
            cmd = parser.parse( options, args );
        }
        catch( ParseException exp ) {
// print usage and fail
            HelpFormatter formatter = new HelpFormatter();
            // Usage is printed before the RuntimeException ends main for any parse error,
            // including a missing required option.
            formatter.printHelp("MailSender", options);
            throw new RuntimeException(exp);
        }
        return cmd;

    }
}

package galriro.net

import android.util.Log
import java.util.Properties
import javax.mail.Authenticator
import javax.mail.Message
import javax.mail.PasswordAuthentication
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage

/**
 * Upravlja slanjem e-mailova putem SMTP servera.
 * Koristi JavaMail API za autentikaciju i slanje poruka.
 */
object MailManager {

    // --- SMTP konstante za e-mail server ---

    /** Adresa aplikacijskog e-mailа */
    const val APP_MAIL_ADDRESS = "app-mailer@mail.example"

    /** Lozinka za autentikaciju aplikacijskog e-maila */
    const val APP_MAIL_PASSWORD = "<APP_MAIL_PASSWORD>"

    /** SMTP host server */
    const val APP_MAIL_SMTP_HOST = "mailcluster.loopia.se"

    /** SMTP port (587 je za TLS enkripciju) */
    const val APP_MAIL_SMTP_PORT = 587

    /**
     * Šalje e-mail koristeći JavaMail API.
     *
     * @param fromEmail Pošiljateljska e-mail adresa (zadana vrijednost je aplikacijski mail)
     * @param password Lozinka pošiljatelja
     * @param toEmail Primateljeva e-mail adresa
     * @param subject Naslov e-mail poruke
     * @param message Tijelo e-mail poruke
     * @param smtpHost SMTP server (zadana vrijednost je APP_MAIL_SMTP_HOST)
     * @param smtpPort SMTP port (zadana vrijednost je APP_MAIL_SMTP_PORT)
     */
    fun sendEmailInBackground(
        fromEmail: String = APP_MAIL_ADDRESS,
        password: String = APP_MAIL_PASSWORD,
        toEmail: String,
        subject: String,
        message: String,
        smtpHost: String = APP_MAIL_SMTP_HOST,
        smtpPort: Int = APP_MAIL_SMTP_PORT
    ) {
        // Postavke za SMTP server
        val props = Properties().apply {
            // The port is stored as a String because Properties.getProperty returns null for
            // non-String values, and the session would not see it.
            put("mail.smtp.host", smtpHost)
            put("mail.smtp.port", smtpPort.toString())
            put("mail.smtp.auth", "true")
            // With auth set to "true", the session asks the Authenticator for credentials.
            // STARTTLS upgrades the plain connection on port 587 to TLS before those credentials
            // are sent.
            put("mail.smtp.starttls.enable", "true")
        }

        // Autentikacija za pristup SMTP serveru
        val session = Session.getInstance(
            props,
            object : Authenticator() {
                // JavaMail calls this when the server requests login, and the sender address
                // serves as the user name.
                override fun getPasswordAuthentication(): PasswordAuthentication {
                    return PasswordAuthentication(fromEmail, password)
                }
            })

        // Transport.send blocks on network I/O, so this must run off the Android main thread.
        try {
            // Kreiranje e-mail poruke
            val mimeMessage = MimeMessage(session)
            mimeMessage.setFrom(InternetAddress(fromEmail))
            mimeMessage.addRecipient(Message.RecipientType.TO, InternetAddress(toEmail))
            mimeMessage.subject = subject
            mimeMessage.setText(message)

            // Slanje e-maila
            Transport.send(mimeMessage)
            Log.i("MailManager", "Email sent successfully to $toEmail")
        } catch (e: Exception) {
            // A malformed address, an authentication failure and a send failure all end here. They
            // are only logged, and the caller gets no signal.
            Log.e("MailManager", "Failed to send email: ${e.message}", e)
        }
    }
}

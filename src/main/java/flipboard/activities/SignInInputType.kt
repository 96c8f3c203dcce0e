/*
 * Each constant carries string resources and one flag; only INPUT_PASSWORD_SIGNUP sets
 * enforcePasswordCharacterLimit to true.
 */
package flipboard.activities

import res.R

// Steps of the email/password sign-in flow with their header, subheader and button texts.
enum class SignInInputType(val headerTextResId: Int, val subheaderTextResId: Int, val buttonTextResId: Int, val enforcePasswordCharacterLimit: Boolean) {
    INPUT_EMAIL(R.string.sign_in_email_header, R.string.sign_in_email_subheader, R.string.sign_in_continue, false),
    /**
     * Uses the log-in header and subheader of INPUT_PASSWORD_LOGIN but keeps the continue button
     * text.
     */
    INPUT_EMAIL_LOGIN_ONLY(R.string.sign_in_log_in, R.string.sign_in_log_in_subheader, R.string.sign_in_continue, false),
    INPUT_PASSWORD_LOGIN(R.string.sign_in_log_in, R.string.sign_in_log_in_subheader, R.string.sign_in_log_in, false),
    INPUT_PASSWORD_SIGNUP(R.string.sign_in_sign_up, R.string.sign_in_sign_up_subheader, R.string.sign_in_sign_up, true);
}

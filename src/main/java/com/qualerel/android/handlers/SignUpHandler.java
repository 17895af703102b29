/*
 * Registers a new account with the service in one blocking HTTP call. signUp normalises the form
 * input, runs the Validation checks locally, posts the fields as form parameters and maps the
 * server's reply codes to ValidationException instances that carry a key, often a field name, and
 * a user-facing message. It returns true on success and otherwise throws, so callers read every
 * failure from the exception.
 */
package com.qualerel.android.handlers;

import com.qualerel.android.helpers.Baxide;
import com.qualerel.android.helpers.BaxideException;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.validation.Validation;
import com.qualerel.android.validation.ValidationException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SignUpHandler
{
	public static boolean signUp(String _firstname, String _lastname, String _username, String _password, String _email, boolean _accept_eula) throws ValidationException
	{
		boolean success = true;

		String firstname = _firstname.trim();
		String lastname = _lastname.trim();
		// The username is lower-cased with the English locale so locale-specific case rules cannot
		// change letters; all fields are trimmed, so a password of only spaces becomes empty and
		// fails the required check.
		String username = _username.toLowerCase(Locale.ENGLISH).trim();
		String password = _password.trim();
		String email = _email.trim();

		// All local checks run before any network call, in this order, so the first problem
		// reported is the first one found here.
		Validation.validateRequired(firstname, "firstname", "First name is required.");
		Validation.validateRequired(lastname, "lastname", "Last name is required.");
		Validation.validateRequired(username, "username", "Username is required.");
		Validation.validateRequired(password, "password", "Password is required.");
		Validation.validateLength(password, 5, "password", "The password needs to be at least 5 characters long.");
		Validation.validateRequired(email, "email", "Email is required.");
		Validation.validateEmail(email, "email", "Email needs to be an email address.");
		Validation.validateTrue(_accept_eula, "eula", "You need to accept to the end-user license agreement.");

		Baxide b = Baxide.getInstance();
		
		List<NameValuePair> params = new ArrayList<NameValuePair>(6);
		params.add(new BasicNameValuePair("human","human"));
		// EULA is sent as the constant true; the _accept_eula flag only feeds validateTrue above.
		params.add(new BasicNameValuePair("EULA", "true"));
		params.add(new BasicNameValuePair("firstname", firstname));
		params.add(new BasicNameValuePair("lastname", lastname));
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("client", "ExampleShare Android"));

		byte[] result = null;
		String response = "";
		try {
			// Blocking call; it must not run on the UI thread.
			result = b.httpPost("https://www.service.example/en/register/remote", params);
		} catch (BaxideException e) {
			String ex = e.getMessage();
			LogHelper.d("SignUpHandler.signUp -> Could not sign up " + ex + ((e.getCause()!=null) ? "("+e.getCause().getMessage()+")" : ""));
			e.printStackTrace();
			// EMPTY_RESPONSE and NO_RESPONSE give a try-later message; any other failure message
			// is appended to a generic error text.
			if (ex.equals("EMPTY_RESPONSE") || ex.equals("NO_RESPONSE")) {
				response = "It is not possible to sign up at the moment. Sorry for the inconvenience, please try again later.";
			} else {
				response = "An error occured, please try again later. "+ex;
			}
			// Transport failures are rethrown under the key ERROR, so callers handle them like
			// server errors.
			throw new ValidationException("ERROR", response);
		}

		try {
			// If UTF-8 decoding failed, response would stay empty and fall through to the final
			// else.
			response = new String(result, "UTF-8");
			LogHelper.d("response: "+response);
		} catch (UnsupportedEncodingException e) {}
		
		// Codes are matched by substring in this order, so a reply that holds both
		// USERNAME_OCCUPIED and ERROR reports USERNAME_OCCUPIED; the generic ERROR test comes last
		// so it catches only replies without a more specific code.
		if (response.contains("SUCCESS"))
		{
			success = true;
			LogHelper.d("success");
		} else if (response.contains("USERNAME_OCCUPIED")) {
			// Field-specific codes pass username or password as the field so the form can mark the
			// right input.
			throw new ValidationException("USERNAME_OCCUPIED","username", "The username is not available.");
		} else if (response.contains("REGISTER_DISABLED")) {
			throw new ValidationException("REGISTER_DISABLED","The sign up temporarly disabled.");
		} else if (response.contains("PASSWORD_TO_SHORT")) {
			throw new ValidationException("PASSWORD_TO_SHORT","password", "The password needs to be at least 5 characters long.");
		} else if (response.contains("INVALID_USERNAME")) {
			throw new ValidationException("INVALID_USERNAME","username", "Please use \"a-z\", \"0-9\" or \"_\" only in your username.");
		} else if (response.contains("MISSING_USERNAME")) {
			throw new ValidationException("MISSING_USERNAME","username", "Missing username.");
		} else if (response.contains("PASSWORD_MISMATCH")) {
			throw new ValidationException("PASSWORD_MISMATCH","An error occured, please try again later. (PASSWORD_MISMATCH)");
		} else if (response.contains("INVALID_REQUEST")) {
			throw new ValidationException("INVALID_REQUEST","An error occured, please try again later. (INVALID_REQUEST)");
		} else if (response.contains("ERROR")) {
			throw new ValidationException("ERROR","An error occured, please try again later. (ERROR)");
		} else {
			// An unrecognised reply becomes the exception message as received.
			throw new ValidationException(response);
		}

		// Only reached on SUCCESS, so the method never returns false.
		return success;
	}
}

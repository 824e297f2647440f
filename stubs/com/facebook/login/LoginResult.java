// Stand-in for the Facebook SDK's LoginResult: no sign-in service here, so a login never
// succeeds; the type only names what FacebookCallback<LoginResult> would get.
package com.facebook.login;

public class LoginResult {
}

// Stand-in for the Facebook SDK's LoginResult: what a successful login reports (the token itself
// is read from AccessToken.getCurrentAccessToken()).
package com.facebook.login;

public class LoginResult
{
}

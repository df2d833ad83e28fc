/*
 * Declares an empty public class with no fields or methods.
 */
package com.zenradex.app.dialogs;

public class SharePleaseDialog {

}

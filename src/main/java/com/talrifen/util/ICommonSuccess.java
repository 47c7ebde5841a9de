/*
 * Callback that reports a success flag plus any number of untyped result objects.
 */
package com.talrifen.util;

import java.text.ParseException;

public interface ICommonSuccess {

    void onResponse(boolean success, Object ... objects) throws ParseException;
}

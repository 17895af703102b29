/*
 * Reads data from an XML pull parser and returns a parser for the caller to continue with.
 */
package com.qualerel.android.interfaces;

import org.xmlpull.v1.XmlPullParser;

public interface DocumentReader {
	XmlPullParser extractData(XmlPullParser parser);
}

/*
 * Declares an empty class; it holds no fields or methods.
 */
package com.dorvavia.android.Batak;

public class ScoreBoardView {
}

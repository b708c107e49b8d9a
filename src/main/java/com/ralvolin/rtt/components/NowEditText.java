/*
 * An EditText whose input connection turns a keyboard's one-character backward delete into a DEL
 * key event, so key handlers see backspace even when the keyboard deletes text instead of sending
 * keys.
 */
package com.ralvolin.rtt.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

public class NowEditText extends EditText {

	public NowEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public NowEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NowEditText(Context context) {
		super(context);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// Wraps the default connection; every other call passes through unchanged.
		return new NowInputConnection(super.onCreateInputConnection(outAttrs), true);
	}

	private class NowInputConnection extends InputConnectionWrapper {

		public NowInputConnection(InputConnection target, boolean mutable) {
			super(target, mutable);
		}

		@Override
		public boolean sendKeyEvent(KeyEvent event) {
			return super.sendKeyEvent(event);
		}

		/**
		 * For backspace only a key-down is sent, with no matching key-up.
		 */
		@Override
		public boolean deleteSurroundingText(int beforeLength, int afterLength) {
			// deleteSurroundingText(1, 0) may be called for backspace

			if (beforeLength == 1 && afterLength == 0) {
				// backspace
				return super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
			}

			// Deletes of other lengths, or with text after the cursor, go through unchanged.
			return super.deleteSurroundingText(beforeLength, afterLength);
		}
	}
}

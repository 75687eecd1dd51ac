/*
 * A lazily created singleton wraps one TextToSpeech engine, and initialize must run before speak
 * can produce sound. Text asked for before the engine reports success is kept in pending and
 * spoken from onInit if reading is still on. Each speak flushes the queue and tags the utterance
 * with a rising number, so only the newest page's completion reaches the handler. stop clears both
 * the speaking flag and the pending text, so a later onInit or onDone does nothing.
 */
package com.jalnerex.util;

import android.content.Context;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

/**
 * Reads pages aloud through the platform's text-to-speech. While reading is on (isSpeaking),
 * each finished page sends message 2 to the reader's handler, which turns the page and speaks on.
 */
public class SpeechManager {
	private static SpeechManager instance;

	private TextToSpeech tts;
	private Handler handler;
	private boolean ready;
	private boolean speaking;
	/**
	 * Holds the text asked for while the engine was not ready yet. It is null once that text has
	 * been handed to the engine, or after stop.
	 */
	private String pending;
	/**
	 * Counter used as the utterance id. onDone compares the finished id with its current value.
	 */
	private int utterance;

	public static SpeechManager getInstance() {
		if (instance == null) {
			instance = new SpeechManager();
		}
		return instance;
	}

	public void initialize(Context context, Handler handler) {
		this.handler = handler;
		// Calling initialize again shuts the old engine down first, so only the new engine reports
		// to the handler.
		if (tts != null) {
			tts.shutdown();
		}
		// ready stays false until the new engine's onInit reports success. If init fails, speak
		// only stores the text.
		ready = false;
		tts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if (status != TextToSpeech.SUCCESS) {
					return;
				}
				ready = true;
				tts.setLanguage(Locale.CHINA);
				if (pending != null && speaking) {
					speak(pending);
				}
			}
		});
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String utteranceId) {
			}

			@Override
			public void onDone(String utteranceId) {
				// a page cut off by a newer one does not turn the page
				if (speaking && utteranceId.equals(String.valueOf(utterance))) {
					SpeechManager.this.handler.sendEmptyMessage(2);
				}
			}

			@Override
			public void onError(String utteranceId) {
			}
		});
	}

	public void speak(String text) {
		speaking = true;
		pending = text;
		if (ready) {
			pending = null;
			// QUEUE_FLUSH cuts off any page still playing. The pre-increment gives the new
			// utterance an id above all earlier ones, so the cut-off page's onDone no longer
			// matches.
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, String.valueOf(++utterance));
		}
	}

	public void stop() {
		speaking = false;
		pending = null;
		if (tts != null) {
			tts.stop();
		}
	}

	public boolean isSpeaking() {
		return speaking;
	}
}

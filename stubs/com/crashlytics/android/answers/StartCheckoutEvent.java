// Stand-in for com.crashlytics.android.answers.StartCheckoutEvent (Answers kit).
package com.crashlytics.android.answers;

public class StartCheckoutEvent extends AnswersEvent<StartCheckoutEvent> {
}

// Stand-in for com.crashlytics.android.answers.InviteEvent (Answers kit).
package com.crashlytics.android.answers;

public class InviteEvent extends AnswersEvent<InviteEvent> {
}

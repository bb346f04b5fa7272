// Stand-in for com.google.firebase.database.Transaction (firebase-database): the handler of
// DatabaseReference.runTransaction and its result.
package com.google.firebase.database;

public class Transaction {
    private Transaction() {
    }

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    /**
     * The library's Result offers isSuccess(); this stub has no public accessor for its fields.
     */
    public static class Result {
        final boolean success;
        final Object node;

        private Result(boolean success, Object node) {
            this.success = success;
            this.node = node;
        }
    }

    public static Result success(MutableData resultData) {
        return new Result(true, resultData.node());
    }

    public static Result abort() {
        return new Result(false, null);
    }
}

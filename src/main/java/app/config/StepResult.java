/*
 * Models each survey step's outcome as either a Success holding a value or a Failure. Steps test
 * the result with instanceof, return a Failure unchanged and cast Success.value to the type they
 * expect, so a chain stops at its first failure. Failure subclasses share one notion of equality
 * built on class, throwable and message. Empty and Cancelled are singletons, Composite gathers
 * several failures, and RequestFailure and ThrownWithMessage add their own text.
 */
package app.config;

import java.util.List;
import java.util.Objects;

/**
 * Outcome of a survey step: a Success with its value, or one of the Failure kinds.
 */
public abstract class StepResult<T> {

    public static final class Success<T> extends StepResult<T> {
        public final T value;

        public Success(T value) {
            this.value = value;
        }
    }

    /**
     * Failures are equal when they are of the same kind with the same cause and message, so equal
     * failures of parallel tasks fold into one.
     */
    public abstract static class Failure extends StepResult {
        /**
         * Null for Empty, Cancelled and Composite.
         */
        public final Throwable throwable;

        Failure(Throwable throwable) {
            this.throwable = throwable;
        }

        /**
         * Without a throwable, the class's simple name stands in, so Empty reports both its type
         * and its message as Empty.
         */
        public String getType() {
            return throwable != null ? throwable.getClass().getName() : getClass().getSimpleName();
        }

        public String getMessage() {
            // String.valueOf turns a throwable's null message into the text null, so this base
            // version never returns null.
            return throwable != null ? String.valueOf(throwable.getMessage()) : getClass().getSimpleName();
        }

        @Override
        public boolean equals(Object obj) {
            // The exact class match keeps, for example, a Thrown and a RequestFailure with the
            // same throwable apart. Throwable does not override equals, so two failures match only
            // when they hold the very same throwable or both hold none.
            return obj != null && obj.getClass() == getClass() && Objects.equals(throwable, ((Failure) obj).throwable)
                    && Objects.equals(getMessage(), ((Failure) obj).getMessage());
        }

        @Override
        public int hashCode() {
            // Uses the same three parts as equals, so equal failures hash alike.
            return Objects.hash(getClass(), throwable, getMessage());
        }

        /** No input to work on. */
        public static final class Empty extends Failure {
            public static final Empty INSTANCE = new Empty();

            private Empty() {
                super(null);
            }
        }

        public static final class Cancelled extends Failure {
            public static final Cancelled INSTANCE = new Cancelled();

            private Cancelled() {
                super(null);
            }
        }

        /** Several different failures of one run, in task order. */
        public static final class Composite extends Failure {
            public final List<Failure> failures;

            /**
             * The list is stored as passed, so its order is the order the caller built.
             */
            public Composite(List<Failure> failures) {
                super(null);
                this.failures = failures;
            }

            @Override
            public boolean equals(Object obj) {
                // Compares only the lists, element by element in order, so the same failures in a
                // different order are not equal.
                return obj instanceof Composite && failures.equals(((Composite) obj).failures);
            }

            @Override
            public int hashCode() {
                return failures.hashCode();
            }
        }

        public static final class Thrown extends Failure {
            public Thrown(Throwable throwable) {
                super(throwable);
            }
        }

        /** A throwable together with the text it was thrown on, e.g. a response that did not parse. */
        public static final class ThrownWithMessage extends Failure {
            public final String message;

            public ThrownWithMessage(String message, Throwable throwable) {
                super(throwable);
                this.message = message;
            }

            @Override
            public String getMessage() {
                return message;
            }
        }

        public static final class RequestFailure extends Failure {
            public final String url;
            public final String data;

            public RequestFailure(String url, String data, Throwable throwable) {
                super(throwable);
                this.url = url;
                this.data = data;
            }

            @Override
            public String getMessage() {
                // Wraps the base message: a throwable whose message is timeout gives Request to U
                // failed: timeout, where U is the url. A throwable with a null message gives
                // failed: null.
                return "Request to " + url + " failed: " + super.getMessage();
            }
        }
    }
}

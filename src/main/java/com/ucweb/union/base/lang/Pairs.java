package com.ucweb.union.base.lang;

/**
 * Holder of {@link Pair}.
 */
public final class Pairs {

    /**
     * A mutable pair of two values, either of which may be {@code null}.
     *
     * @param <T1> The type this pair first contains.
     * @param <T2> The type this pair second contains.
     */
    public static final class Pair<T1, T2> {

        /**
         * Fields are public and mutable. equals and hashCode are not overridden, so pairs compare
         * by identity.
         */
        public T1 first;
        public T2 second;

        public Pair(final T1 first, final T2 second) {
            this.first = first;
            this.second = second;
        }

    }

}

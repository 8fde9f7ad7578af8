/*
 * Holds an immutable set of ad request options made through the nested Builder. Callers chain
 * Builder setters and then call build(), whose constructor copies each Builder value through the
 * static peek helpers into final fields. Later changes to the same Builder do not reach configs
 * already built, though the callback object is shared by reference. Options left unset keep the
 * Builder defaults: priority 1, retry count and delay 0, every flag false, and callback null.
 */
package ads.config;

import x1.y_2;

public final class AdRequestConfig {
    
    private final boolean forceRefresh;
    private final int retryCount;
    private final boolean useCache;
    private final int priority;
    private final y_2 callback;

    private final boolean allowSkip;
    private final boolean hasDelay;
    private final int delayMs;

    public final boolean isAllowSkip() {
        return allowSkip;
    }

    /**
     * Package-private, so outside this package a config can only come from Builder.build(). It
     * reads every value through the peek helpers.
     */
    AdRequestConfig(Builder builder) {
        this.forceRefresh = Builder.peekForceRefresh(builder);
        this.retryCount = Builder.peekRetryCount(builder);
        this.useCache = Builder.peekUseCache(builder);
        this.priority = Builder.peekPriority(builder);
        this.callback = Builder.peekCallback(builder);
        this.allowSkip = Builder.peekAllowSkip(builder);
        this.hasDelay = Builder.peekHasDelay(builder);
        this.delayMs = Builder.peekDelayMs(builder);
    }

    public int getPriority() {
        return priority;
    }

    public int getRetryCount() {
        return retryCount;
    }
    
    public y_2 getCallback() {
        return callback;
    }

    public boolean isUseCache() {
        return useCache;
    }
    
    public boolean isForceRefresh() {
        return forceRefresh;
    }

    /**
     * Holds the delay exactly as passed to setDelay, even when hasDelay is false, so this value
     * and isHasDelay must be read together.
     */
    public final int getDelayMs() {
        return this.delayMs;
    }

    public final boolean isHasDelay() {
        return this.hasDelay;
    }

    /**
     * The Builder is mutable and not synchronized. One instance can build several configs, and
     * each one is a snapshot of the values set so far.
     */
    public static final class Builder {
        private boolean forceRefresh = false;
        private int retryCount = 0;
        private boolean useCache = false;
        private int priority = 1;
        private y_2 callback;
        private boolean allowSkip = false;
        private boolean hasDelay = false;
        private int delayMs = 0;

        public AdRequestConfig build() {
            return new AdRequestConfig(this);
        }

        /**
         * Writes the delay value and its on/off flag in one call, so the two always change
         * together. There is no range check, so zero or negative delays pass through unchanged.
         */
        public Builder setDelay(int delayMs, boolean hasDelay) {
            this.hasDelay = hasDelay;
            this.delayMs = delayMs;
            return this;
        }
        
        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }
        
        public Builder setRetryCount(int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        public Builder setAllowSkip(boolean skip) {
            this.allowSkip = skip;
            return this;
        }

        public Builder setUseCache(boolean useCache) {
            this.useCache = useCache;
            return this;
        }
        
        public Builder setForceRefresh(boolean force) {
            this.forceRefresh = force;
            return this;
        }
        
        public Builder setCallback(y_2 callback) {
            this.callback = callback;
            return this;
        }

        /**
         * The peek helpers are package-private static readers that the AdRequestConfig constructor
         * uses to copy Builder state.
         */
        static int peekPriority(Builder builder) {
            return builder.priority;
        }

        static int peekDelayMs(Builder builder) {
            return builder.delayMs;
        }

        static int peekRetryCount(Builder builder) {
            return builder.retryCount;
        }

        static y_2 peekCallback(Builder builder) {
            return builder.callback;
        }

        static boolean peekHasDelay(Builder builder) {
            return builder.hasDelay;
        }

        static boolean peekUseCache(Builder builder) {
            return builder.useCache;
        }

        static boolean peekForceRefresh(Builder builder) {
            return builder.forceRefresh;
        }

        static boolean peekAllowSkip(Builder builder) {
            return builder.allowSkip;
        }
    }
}

package jp.soldatra.kaminote;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name is prefixed with this package name, jp.soldatra.kaminote.
         */
        public static final String C2D_MESSAGE="jp.soldatra.kaminote.permission.C2D_MESSAGE";
    }
}

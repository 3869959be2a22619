/*
 * Immutable value holding a version string, a response code and an importance level, with
 * equality, hashing and text built from all three fields.
 */
package app.reminder2;


import kotlin.jvm.internal.Intrinsics;

public final class VersionResponse {
    public final int code;
    public final int important;
    public final String version;

    public VersionResponse(String version, int code, int important) {
        this.version = version;
        this.code = code;
        this.important = important;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VersionResponse)) {
            return false;
        }
        VersionResponse versionResponse = (VersionResponse) obj;
        // areEqual also accepts two null versions, but hashCode calls version.hashCode, so hashing
        // needs a non-null version.
        if (!Intrinsics.areEqual(this.version, versionResponse.version)) {
            return false;
        }
        if (this.code != versionResponse.code) {
            return false;
        }
        return this.important == versionResponse.important;
    }

    @Override
    public final int hashCode() {
        // Combines the fields with multiplier 31, as (version*31 + code)*31 + important, matching
        // the fields equals compares.
        int result = this.version.hashCode() * 31;
        int withCode = (Integer.hashCode(this.code) + result) * 31;
        return Integer.hashCode(this.important) + withCode;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("VersionResponse(version=");
        sb.append(this.version);
        sb.append(", code=");
        sb.append(this.code);
        sb.append(", important=");
        return sb.append(this.important).append(")").toString();
    }
}

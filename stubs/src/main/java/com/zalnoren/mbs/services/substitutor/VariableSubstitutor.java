/*
 * Replacement for the maker's unpublished VariableSubstitutor (stubs/): replaces ${name} in a
 * string from one source, handing the work on to Apache Commons Text's StringSubstitutor. A name
 * the source doesn't know is left in place for a later substitutor, unless this one is strict,
 * in which case substitute throws IllegalArgumentException.
 */
package com.zalnoren.mbs.services.substitutor;

import org.apache.commons.text.StringSubstitutor;
import org.apache.commons.text.lookup.StringLookup;

public class VariableSubstitutor {

    private final StringSubstitutor substitutor;

    VariableSubstitutor(StringLookup lookup, boolean strict) {
        substitutor = new StringSubstitutor(lookup);
        substitutor.setEnableUndefinedVariableException(strict);
    }

    /** Lets variable names themselves hold variables, as in ${host.${env}}. */
    public VariableSubstitutor setEnableSubstitutionInVariables(boolean enable) {
        substitutor.setEnableSubstitutionInVariables(enable);
        return this;
    }

    public String substitute(String value) {
        return substitutor.replace(value);
    }
}

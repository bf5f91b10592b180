/*
 * Replacement for the maker's unpublished SubstitutorFactory service (stubs/): substitutors that
 * take variables from the environment, from system properties or from a map. The map substitutor
 * is the strict one, so the last step of a chain reports a variable no source could resolve.
 */
package com.zalnoren.mbs.services.substitutor;

import java.util.Map;

import org.apache.commons.text.lookup.StringLookupFactory;

public class SubstitutorFactory {

    public VariableSubstitutor environmentVariableSubstitutor() {
        return new VariableSubstitutor(StringLookupFactory.INSTANCE.environmentVariableStringLookup(), false);
    }

    public VariableSubstitutor systemPropertySubstitutor() {
        return new VariableSubstitutor(StringLookupFactory.INSTANCE.systemPropertyStringLookup(), false);
    }

    public VariableSubstitutor substitutor(Map<String, String> variables) {
        return new VariableSubstitutor(StringLookupFactory.INSTANCE.mapStringLookup(variables), true);
    }
}

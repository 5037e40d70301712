/*
 * An in-memory ErrorCollection for tests. Field errors go into an insertion-ordered map keyed by
 * field key, and general messages go into a list; hasAnyErrors is true when either one holds
 * anything. The Reason methods store nothing, so getReasons gives an empty set.
 */
package com.atlassian.jirafisheyeplugin.web.admin.fields;

import com.atlassian.jira.util.ErrorCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.ListOrderedMap;

public class SimpleErrorCollection implements ErrorCollection {
    /**
     * A second addError with the same key replaces the earlier message, so getErrorCount counts
     * keys, not calls.
     */
    Map errors = new ListOrderedMap();
    Collection errorMessages = new ArrayList();

    public void addError(String key, String message) {
        errors.put(key, message);
    }

    public void addError(String s, String s1, Reason reason) {

    }

    public void addErrorMessage(String s) {
        errorMessages.add(s);
    }

    public void addErrorMessage(String s, Reason reason) {

    }

    public Collection getErrorMessages() {
        return errorMessages;
    }

    public void setErrorMessages(Collection collection) {
        // Replaces the list itself, so later addErrorMessage calls go into the caller's
        // collection.
        errorMessages = collection;
    }

    public Collection getFlushedErrorMessages() {
        // Returns the same collection without emptying it.
        return getErrorMessages();
    }

    public Map getErrors() {
        return errors;
    }

    public void addErrorCollection(ErrorCollection errorCollection) {
        addErrorMessages(errorCollection.getErrorMessages());
        addErrors(errorCollection.getErrors());
    }

    public void addErrorMessages(Collection collection) {
        errorMessages.addAll(collection);
    }

    public void addErrors(Map map) {
        errors.putAll(map);
    }

    public boolean hasAnyErrors() {
        return !errors.isEmpty() || !errorMessages.isEmpty();
    }

    public void addReasons(Set<Reason> reasons) {

    }

    public void addReason(Reason reason) {

    }

    public void setReasons(Set<Reason> reasons) {

    }

    public Set<Reason> getReasons() {
        return Collections.emptySet();
    }

    public String getErrorMessage(String key) {
        return (String) errors.get(key);
    }

    /**
     * Counts only keyed field errors; general messages are counted by getErrorMessageCount.
     */
    public int getErrorCount() {
        return errors.size();
    }

    public int getErrorMessageCount() {
        return errorMessages.size();
    }
}

/*
 * A serializable subclass of ExecutorProvider that adds no members.
 */
package app.trial;

import java.io.Serializable;

public final class SerializableHolder extends ExecutorProvider implements Serializable {}

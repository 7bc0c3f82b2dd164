package tts.service;

/**
 * Sent across IPC as an ordinal, so reordering or inserting values changes what the receiver
 * decodes.
 */
public enum Interruptibility {

    /**
     * Messages with this interruptibility cannot be stopped or preempted
     */
    UNINTERRUPTIBLE,

    /**
     * Messages with this interruptibility cannot be preempted,
     * but are dropped by a flush
     */
    UNINTERRUPTIBLE_IN_CONTEXT,

    /**
     * Messages with this interruptibility can be stopped if any other
     * speech request comes in.
     */
    INTERRUPTIBLE
}

package com.vd.communication.data;

import java.io.Serializable;

/** Replacement for the maker's transformation result: the target's content. */
public record TransformationResult(byte[] content) implements Serializable {
}

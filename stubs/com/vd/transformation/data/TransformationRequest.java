package com.vd.transformation.data;

import java.io.Serializable;

/** Replacement for the maker's transformation request, sent along with a transform. */
public class TransformationRequest implements Serializable {
}

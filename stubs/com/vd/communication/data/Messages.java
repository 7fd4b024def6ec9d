package com.vd.communication.data;

import java.util.ArrayList;

/** Replacement for the maker's message list: the message texts. */
public class Messages extends ArrayList<String> {
}

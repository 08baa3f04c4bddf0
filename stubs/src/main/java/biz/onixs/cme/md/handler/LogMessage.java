// Part of the stand-in for the OnixS CME MDP handler (see CmeMdHandler): one message of the replayed log as FIX
// tag=value pairs; a tag that repeats (the legs' 602 in the 555 group) is read as a group.
package biz.onixs.cme.md.handler;

import biz.onixs.cme.sbe.IGroup;
import biz.onixs.cme.sbe.IMessage;
import biz.onixs.util.ScaledDecimal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class LogMessage implements IMessage {
    private final Map<Integer, List<String>> fields = new HashMap<>();

    LogMessage(String[] tokens, int from) {
        for (int i = from; i < tokens.length; i++) {
            String[] pair = tokens[i].split("=", 2);
            fields.computeIfAbsent(Integer.parseInt(pair[0]), tag -> new ArrayList<>()).add(pair[1]);
        }
    }

    @Override
    public boolean contains(int tag) {
        return fields.containsKey(tag);
    }

    @Override
    public String getString(int tag) {
        List<String> values = fields.get(tag);
        return values == null ? null : values.get(0);
    }

    @Override
    public ScaledDecimal getDecimal(int tag) {
        String value = getString(tag);
        return value == null ? null : new ScaledDecimal(new BigDecimal(value));
    }

    int getInt(int tag) {
        return Integer.parseInt(getString(tag));
    }

    long getLong(int tag) {
        return Long.parseLong(getString(tag));
    }

    /** The 555 group's entries are the legs; each entry's 602 is read in turn. */
    @Override
    public IGroup getGroup(int tag) {
        List<String> legs = fields.getOrDefault(602, new ArrayList<>());
        return new IGroup() {
            private int index = -1;

            @Override
            public boolean next() {
                return ++index < legs.size();
            }

            @Override
            public int getInt(int legTag) {
                return Integer.parseInt(fields.get(legTag).get(index));
            }
        };
    }
}

/*
 * Part of the stand-in for the player runtime: the profiler agent's side of its connection. It
 * sends STRING (the url) and SWF, takes the profiling switches (memory, stack traces on new
 * objects, performance), and after RESUME sends the described NEW_OBJECT, DELETE_OBJECT and
 * SAMPLE events, each when its time has come, while it answers the tool's commands: FORCE_GC with
 * START_GC and GC, GET_MEMBERS with MEMBERS of the objects alive, GET_COUNTS with COUNTS of the
 * calls so far; PAUSE holds the events until RESUME; EXIT or the end of the connection ends it.
 */
package player;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays back a scripted profiling session. Steps that carry a stack are sent as events at their
 * described times, counted from the first RESUME, and calls are only summed for GET_COUNTS. A
 * player's agent instead reports what the running application actually allocates, frees and
 * executes.
 */
final class ProfilerAgent extends Agent {
    // agent to tool
    private static final int SAMPLE = 0, NEW_OBJECT = 1, DELETE_OBJECT = 2, MEMBERS = 3, SWF = 4, GC = 5,
            STRING = 6, COUNTS = 7, START_GC = 8;
    // tool to agent
    private static final int GET_MEMBERS = 2, PAUSE = 3, RESUME = 4, EXIT = 5, FORCE_GC = 6,
            MEMORY_PROFILING = 7, MEMORY_STACKTRACES = 8, PERFORMANCE_PROFILING = 9, GET_COUNTS = 10;

    private final long linger;
    private boolean started, running, memory = true, stackTraces = true, performance = true;
    /** The stack the tool holds from the last trace it read: a trace of n = 0 repeats it. */
    private List<Description.Frame> previous;
    /** Objects sent as new and not yet deleted: id to size. */
    private final Map<Integer, Integer> alive = new LinkedHashMap<Integer, Integer>();
    /** Calls so far: type (a.b::Main) to method to count. */
    private final Map<String, Map<String, Double>> calls = new LinkedHashMap<String, Map<String, Double>>();

    ProfilerAgent(Description d, byte[] swf, Socket socket, long linger) throws IOException {
        super(d, swf, socket, STRING);
        this.linger = linger;
    }

    @Override
    void run() throws IOException {
        swf(SWF);
        List<Description.Step> events = new ArrayList<Description.Step>();
        for (Description.Step step : d.steps) {
            if (step.stack() != null) {
                events.add(step);
            }
        }
        long start = 0, lastSent = 0;
        int next = 0;
        for (;;) {
            long now = System.nanoTime(), wait = 0;
            if (running && next < events.size()) {
                wait = start + events.get(next).time() * 1000 - now;
                if (wait <= 0) {
                    event(events.get(next++));
                    lastSent = System.nanoTime();
                    continue;
                }
            } else if (started && next == events.size() && linger >= 0) {
                wait = lastSent + linger * 1_000_000_000L - now;
                if (wait <= 0) {
                    System.out.println("linger time over");
                    return;
                }
            }
            int command = command(wait == 0 ? 0 : wait / 1_000_000 + 1);
            switch (command) {
                case -2 -> {
                }
                case -1 -> {
                    received("end of connection");
                    return;
                }
                case GET_MEMBERS -> {
                    received("GET_MEMBERS");
                    members();
                }
                case PAUSE -> {
                    received("PAUSE");
                    running = false;
                }
                case RESUME -> {
                    received("RESUME");
                    if (!started) {
                        started = true;
                        start = lastSent = System.nanoTime();
                    }
                    running = true;
                }
                case EXIT -> {
                    received("EXIT");
                    return;
                }
                // Answers START_GC and then GC at once without freeing anything: alive keeps every
                // entry, so later MEMBERS replies still list the same objects. In a player, a
                // forced collection can free objects and so lead to DELETE_OBJECT events.
                case FORCE_GC -> {
                    received("FORCE_GC");
                    out.write(START_GC);
                    sent("START_GC");
                    out.write(GC);
                    sent("GC");
                }
                case MEMORY_PROFILING -> memory = flag("MEMORY_PROFILING");
                case MEMORY_STACKTRACES -> stackTraces = flag("MEMORY_STACKTRACES");
                case PERFORMANCE_PROFILING -> performance = flag("PERFORMANCE_PROFILING");
                case GET_COUNTS -> {
                    received("GET_COUNTS");
                    counts();
                }
                default -> received("unknown command " + command);
            }
        }
    }

    private boolean flag(String name) throws IOException {
        int value = command(0);
        received(name + " " + value);
        return value > 0;
    }

    private void event(Description.Step step) throws IOException {
        String[] w = step.words();
        switch (step.verb()) {
            case "new" -> {
                int id = Integer.parseInt(w[2]), size = Integer.parseInt(w[4]);
                if (!memory) {
                    System.out.println("  memory profiling off: no NEW_OBJECT " + id);
                    return;
                }
                int type = id(w[3]), url = id(d.url);
                int[] trace = stackTraces ? trace(step.stack()) : new int[0];
                if (!stackTraces) {
                    previous = null;
                }
                out.write(NEW_OBJECT);
                out.writeDouble(step.time());
                writeInts(trace);
                writeInts(id, type, url, size);
                alive.put(id, size);
                sent("NEW_OBJECT t=" + step.time() + " id=" + id + " type=" + type + " url=" + url + " size=" + size
                        + (stackTraces ? " trace=" + trace[0] : ""));
            }
            case "delete" -> {
                int id = Integer.parseInt(w[2]);
                Integer size = alive.remove(id);
                if (size == null) {
                    System.out.println("  object " + id + " not alive: no DELETE_OBJECT");
                    return;
                }
                out.write(DELETE_OBJECT);
                out.writeDouble(step.time());
                writeInts(id, size);
                sent("DELETE_OBJECT t=" + step.time() + " id=" + id + " size=" + size);
            }
            case "sample" -> {
                if (!performance) {
                    System.out.println("  performance profiling off: no SAMPLE");
                    return;
                }
                int[] trace = trace(step.stack());
                out.write(SAMPLE);
                out.writeDouble(step.time());
                writeInts(trace);
                sent("SAMPLE t=" + step.time() + " trace=" + trace[0]);
            }
            case "calls" -> {
                String name = w[2];
                int slash = name.indexOf('/');
                String type = slash < 0 ? name : name.substring(0, slash).replaceAll("\\$$", "");
                calls.computeIfAbsent(type, k -> new LinkedHashMap<String, Double>())
                        .merge(name.substring(slash + 1), Double.parseDouble(w[3]), Double::sum);
            }
            default -> {
            }
        }
    }

    /** A trace: n, then n × (name id, file id, line); n = 0 when it repeats the previous one. */
    private int[] trace(List<Description.Frame> stack) throws IOException {
        if (stack.isEmpty() || stack.equals(previous)) {
            return new int[] { 0 };
        }
        int[] trace = new int[1 + 3 * stack.size()];
        trace[0] = stack.size();
        for (int i = 0; i < stack.size(); i++) {
            Description.Frame frame = stack.get(i);
            trace[1 + 3 * i] = id(frame.name());
            trace[2 + 3 * i] = id(d.fileOf(frame.name()));
            trace[3 + 3 * i] = frame.line();
        }
        previous = stack;
        return trace;
    }

    /** MEMBERS: the objects alive, each with its described members. */
    private void members() throws IOException {
        List<Description.Member> none = List.of();
        for (int id : alive.keySet()) {
            for (Description.Member member : d.members.getOrDefault(id, none)) {
                id(member.name());
                if (member.type() != 1) {
                    id(member.value());
                }
            }
        }
        out.write(MEMBERS);
        out.writeInt(alive.size());
        int count = 0;
        for (int id : alive.keySet()) {
            List<Description.Member> members = d.members.getOrDefault(id, none);
            writeInts(id, members.size());
            for (Description.Member member : members) {
                out.writeInt(id(member.name()));
                out.write(member.type());
                if (member.type() == 1 || member.type() == 7) {
                    out.writeInt(member.ref());
                }
                if (member.type() != 1) {
                    out.writeInt(id(member.value()));
                }
            }
            count += members.size();
        }
        sent("MEMBERS objects=" + alive.size() + " members=" + count);
    }

    /** COUNTS: per type, each method's calls so far. */
    private void counts() throws IOException {
        for (Map.Entry<String, Map<String, Double>> type : calls.entrySet()) {
            id(type.getKey());
            for (String method : type.getValue().keySet()) {
                id(method);
            }
        }
        out.write(COUNTS);
        out.writeInt(calls.size());
        for (Map.Entry<String, Map<String, Double>> type : calls.entrySet()) {
            writeInts(id(type.getKey()), type.getValue().size());
            for (Map.Entry<String, Double> method : type.getValue().entrySet()) {
                out.writeInt(id(method.getKey()));
                out.writeDouble(method.getValue());
            }
        }
        sent("COUNTS " + calls);
    }

    private void writeInts(int... values) throws IOException {
        for (int value : values) {
            out.writeInt(value);
        }
    }
}

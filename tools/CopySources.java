import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/**
 * Source step of the Maven build, run as a single-file Java program:
 *   java tools/CopySources.java <src> <out> <README.md>
 *
 * Copies every file under src to out, except the first-commit files that don't compile yet.
 * Those are listed once, with the reason for each, in the README's section
 * "Files left out of the build": one table row per file, its path (relative to src) in backticks.
 */
public class CopySources {
  public static void main(String[] args) throws IOException {
    Path src = Paths.get(args[0]), out = Paths.get(args[1]), readme = Paths.get(args[2]);
    Set<String> left = new TreeSet<>();
    boolean inSection = false;
    Pattern row = Pattern.compile("^\\|\\s*`([^`]+)`");
    for (String line : Files.readAllLines(readme)) {
      if (line.startsWith("## ")) inSection = line.startsWith("## Files left out of the build");
      Matcher m = row.matcher(line);
      if (inSection && m.find()) left.add(m.group(1));
    }
    if (Files.exists(out)) try (Stream<Path> s = Files.walk(out)) {
      for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
    }
    int copied = 0;
    Set<String> unknown = new TreeSet<>(left);
    try (Stream<Path> s = Files.walk(src)) {
      for (Path f : s.filter(Files::isRegularFile).toList()) {
        String rel = src.relativize(f).toString().replace('\\', '/');
        unknown.remove(rel);
        if (left.contains(rel)) continue;
        Path t = out.resolve(rel);
        Files.createDirectories(t.getParent());
        Files.copy(f, t);
        copied++;
      }
    }
    if (!unknown.isEmpty()) throw new IllegalStateException("README lists files that don't exist: " + unknown);
    System.out.printf("[sources] %d files copied to %s, %d left out (README)%n", copied, out, left.size());
  }
}

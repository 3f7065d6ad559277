import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Build step for the AARs that Maven copied: takes out each one's classes.jar, beside it as
 * NAME.jar, and, when an output folder is given, writes its R class from its R.txt in the package
 * that its AndroidManifest.xml names. aapt can't link the AARs' resources, and their R.txt holds
 * placeholder ids, so each resource gets an id of its own in 0x7e..., a package the app's resource
 * table does not hold: they read as unset, and no library id meets one of the app's. A name has
 * one id in every library. Framework ids and styleable indexes keep their values.
 * Usage: java LibraryR.java AAR_FOLDER [R_SOURCE_FOLDER]
 */
public class LibraryR {
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    private static final Map<String, Integer> ids = new LinkedHashMap<>();
    private static final Map<String, Integer> typeIds = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        List<Path> aars;
        try (Stream<Path> files = Files.list(Path.of(args[0]))) {
            aars = files.filter(f -> f.toString().endsWith(".aar")).toList();
        }
        for (Path aar : aars) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                ZipEntry classes = zip.getEntry("classes.jar");
                if (classes != null) {
                    try (InputStream in = zip.getInputStream(classes)) {
                        Path jar = Path.of(aar.toString().replaceAll("\\.aar$", ".jar"));
                        Files.copy(in, jar, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                ZipEntry symbols = zip.getEntry("R.txt");
                if (args.length > 1 && symbols != null) {
                    Matcher m = PACKAGE.matcher(read(zip, zip.getEntry("AndroidManifest.xml")));
                    if (m.find()) {
                        write(m.group(1), read(zip, symbols).split("\n"), Path.of(args[1]));
                    }
                }
            }
        }
    }

    private static String read(ZipFile zip, ZipEntry entry) throws IOException {
        try (InputStream in = zip.getInputStream(entry)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static int idOf(String type, String name) {
        int typeId = typeIds.computeIfAbsent(type, t -> typeIds.size() + 1);
        return ids.computeIfAbsent(type + "/" + name, k -> 0x7e000000 | typeId << 16 | ids.size());
    }

    private static void write(String pkg, String[] lines, Path out) throws IOException {
        Map<String, StringBuilder> types = new LinkedHashMap<>();
        for (String line : lines) {
            String[] parts = line.trim().split(" ", 4);
            if (parts.length < 4) {
                continue;
            }
            String value = parts[3].replace("0x7f", "0x7e");
            if (parts[0].equals("int") && !parts[1].equals("styleable")) {
                value = "0x" + Integer.toHexString(idOf(parts[1], parts[2]));
            }
            types.computeIfAbsent(parts[1], t -> new StringBuilder())
                    .append("        public static ").append(parts[0]).append(' ')
                    .append(parts[2]).append(" = ")
                    .append(parts[0].equals("int[]") ? "new int[] " + value : value).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        types.forEach((type, fields) -> src.append("    public static final class ").append(type)
                .append(" {\n").append(fields).append("    }\n"));
        src.append("}\n");
        Path file = out.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, src, StandardCharsets.UTF_8);
    }
}

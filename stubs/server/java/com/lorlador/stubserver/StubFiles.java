package com.lorlador.stubserver;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Part of the stand-in for the Lorlador cloud-drive server (see StubServer): one account's file
 * tree, stored as plain files and folders under the account's folder. The tree's root holds only
 * the account's drive, DRIVE. A path as the app sees it starts with "/", and a folder's ends with
 * "/" too: "/Lorlador Infinite Drive/Docs/" and "/Lorlador Infinite Drive/Docs/a.txt". A file's
 * server id is derived from its path. Categories come from the MIME type of the file name's
 * extension.
 */
final class StubFiles {

    static final String DRIVE = "Lorlador Infinite Drive";

    /**
     * Where auto-uploads without a destination go.
     */
    static final String AUTO_UPLOAD_FOLDER = "/" + DRIVE + "/Mobile Uploads/";

    /**
     * The four categories with their file_type codes, as the app numbers them.
     */
    static final Map<String, Integer> CATEGORIES = new LinkedHashMap<String, Integer>();

    private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();

    /**
     * MIME types listed in the documents category (the app's FileUtil.DOCUMENT_TYPE).
     */
    private static final List<String> DOCUMENT_TYPES = List.of("application/msword",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/rtf", "application/vnd.oasis.opendocument.text",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/pdf",
            "application/postscript", "text/plain", "application/vnd.ms-htmlhelp");

    /**
     * Orders entries by mtime, newest first.
     */
    private static final Comparator<Map<String, Object>> NEWEST_FIRST = Comparator.comparing(
            (Map<String, Object> e) -> (Long) e.get("mtime")).reversed();

    static {
        CATEGORIES.put("music", 1000);
        CATEGORIES.put("photos", 1001);
        CATEGORIES.put("documents", 1002);
        CATEGORIES.put("videos", 1003);

        String[] types = {"jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif",
                "image/gif", "bmp", "image/bmp", "webp", "image/webp", "mp3", "audio/mpeg", "m4a",
                "audio/mp4", "aac", "audio/aac", "wav", "audio/x-wav", "ogg", "audio/ogg", "flac",
                "audio/flac", "mp4", "video/mp4", "m4v", "video/mp4", "3gp", "video/3gpp", "mkv",
                "video/x-matroska", "webm", "video/webm", "avi", "video/x-msvideo", "mov",
                "video/quicktime", "mpg", "video/mpeg", "wmv", "video/x-ms-wmv", "txt",
                "text/plain", "log", "text/plain", "pdf", "application/pdf", "doc",
                "application/msword", "docx", DOCUMENT_TYPES.get(2), "ppt",
                "application/vnd.ms-powerpoint", "pptx", DOCUMENT_TYPES.get(3), "xls",
                "application/vnd.ms-excel", "xlsx", DOCUMENT_TYPES.get(7), "rtf",
                "application/rtf", "odt", "application/vnd.oasis.opendocument.text", "ps",
                "application/postscript", "chm", "application/vnd.ms-htmlhelp", "zip",
                "application/zip", "html", "text/html", "csv", "text/csv"};
        for (int i = 0; i < types.length; i += 2) {
            MIME_TYPES.put(types[i], types[i + 1]);
        }
    }

    private final Path mRoot;

    StubFiles(Path root) throws IOException {
        mRoot = root;
        Files.createDirectories(mRoot.resolve(DRIVE));
    }

    /**
     * @return the folder's entries, folders first, then by name
     */
    List<Map<String, Object>> list(String folderPath) throws IOException {
        Path folder = existing(folderPath);
        if (!Files.isDirectory(folder)) {
            throw new StubServer.Failure(400, "Not a folder: " + folderPath);
        }
        try (Stream<Path> children = Files.list(folder)) {
            return children.filter(p -> !hidden(p))
                    .sorted(Comparator.comparing((Path p) -> !Files.isDirectory(p))
                            .thenComparing(p -> p.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .map(this::entry).collect(Collectors.toList());
        }
    }

    /**
     * @return the new folder's entry, or null when the name is taken
     */
    Map<String, Object> createFolder(String name, String parentPath) throws IOException {
        Path parent = existing(parentPath);
        if (parent.equals(mRoot) || !Files.isDirectory(parent)) {
            throw new StubServer.Failure(400, "Folders cannot be created here.");
        }
        Path folder = child(parent, name);
        if (Files.exists(folder)) {
            return null;
        }
        Files.createDirectory(folder);
        return entry(folder);
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    void delete(String path) throws IOException {
        Path target = existing(path);
        if (target.equals(mRoot) || target.equals(mRoot.resolve(DRIVE))) {
            throw new StubServer.Failure(400, "This folder cannot be deleted.");
        }
        try (Stream<Path> all = Files.walk(target)) {
            for (Path p : all.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(p);
            }
        }
    }

    /**
     * Stores an uploaded file, replacing one of the same name.
     *
     * @param folderPath the destination folder, or null for AUTO_UPLOAD_FOLDER
     */
    Map<String, Object> store(String folderPath, String name, byte[] content) throws IOException {
        Path folder;
        if (folderPath == null) {
            folder = resolve(AUTO_UPLOAD_FOLDER);
            Files.createDirectories(folder);
        } else {
            folder = resolve(folderPath);
            if (!Files.isDirectory(folder) || folder.equals(mRoot)) {
                throw new StubServer.Failure(404, "The destination folder does not exist.");
            }
        }
        Path file = child(folder, name);
        Files.write(file, content);
        return entry(file);
    }

    /**
     * @return the file or folder with this server id, or null
     */
    Path find(String id) throws IOException {
        try (Stream<Path> all = Files.walk(mRoot)) {
            return all.filter(p -> id.equals(id(clientPath(p)))).findFirst().orElse(null);
        }
    }

    /**
     * @throws StubServer.Failure 404 when the path names nothing
     */
    Path existing(String path) {
        Path p = resolve(path);
        if (!Files.exists(p)) {
            throw new StubServer.Failure(404, "No such file or folder: " + path);
        }
        return p;
    }

    /**
     * Files of a category, newest first.
     *
     * @param folderPath when not null, only the files directly in this folder
     */
    List<Map<String, Object>> category(String category, String folderPath) throws IOException {
        if (!CATEGORIES.containsKey(category)) {
            throw new StubServer.Failure(404, "Unknown category: " + category);
        }
        List<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> entry : everything()) {
            if (category.equals(entry.get("category"))
                    && (folderPath == null || folderPath.equals(entry.get("parent_path")))) {
                files.add(entry);
            }
        }
        files.sort(NEWEST_FIRST);
        return files;
    }

    /**
     * The albums of photos or music: each folder holding files of the category is one. Its id,
     * mime and size are those of its cover: the newest photo, or for music the first image in the
     * folder, else its newest track.
     */
    List<Map<String, Object>> albums(String category) throws IOException {
        if (!category.equals("photos") && !category.equals("music")) {
            throw new StubServer.Failure(404, "No albums of " + category);
        }
        Map<String, List<Map<String, Object>>> folders = new LinkedHashMap<String, List<Map<String, Object>>>();
        Map<String, Map<String, Object>> images = new HashMap<String, Map<String, Object>>();
        for (Map<String, Object> entry : everything()) {
            String folder = (String) entry.get("parent_path");
            if (category.equals(entry.get("category"))) {
                folders.computeIfAbsent(folder, f -> new ArrayList<Map<String, Object>>()).add(entry);
            }
            if ("photos".equals(entry.get("category"))) {
                images.putIfAbsent(folder, entry);
            }
        }
        List<Map<String, Object>> albums = new ArrayList<Map<String, Object>>();
        for (Map.Entry<String, List<Map<String, Object>>> folder : folders.entrySet()) {
            List<Map<String, Object>> members = folder.getValue();
            members.sort(NEWEST_FIRST);
            Map<String, Object> cover = members.get(0);
            if (category.equals("music")) {
                cover = images.getOrDefault(folder.getKey(), cover);
            }
            String path = folder.getKey();
            String name = path.substring(0, path.length() - 1);
            name = name.substring(name.lastIndexOf('/') + 1);
            Map<String, Object> album = StubJson.object("id", cover.get("id"), "name", name, "path", path,
                    "album", name, "count", members.size(), "mtime",
                    members.get(0).get("mtime"), "mime", cover.get("mime"), "size",
                    cover.get("size"));
            if (members.get(0).containsKey("artist")) {
                album.put("artist", members.get(0).get("artist"));
            }
            albums.add(album);
        }
        albums.sort(Comparator.comparing(a -> ((String) a.get("name")).toLowerCase(Locale.ROOT)));
        return albums;
    }

    /**
     * Every file of the account, folders left out, sorted by name.
     */
    List<Map<String, Object>> everything() throws IOException {
        try (Stream<Path> all = Files.walk(mRoot)) {
            return all.filter(p -> Files.isRegularFile(p) && !hidden(p)).map(this::entry)
                    .sorted(Comparator.comparing(e -> ((String) e.get("path")).toLowerCase(Locale.ROOT)))
                    .collect(Collectors.toList());
        }
    }

    /**
     * @return the bytes the account's files take
     */
    long used() throws IOException {
        long used = 0;
        for (Map<String, Object> entry : everything()) {
            used += Long.parseLong((String) entry.get("size"));
        }
        return used;
    }

    /**
     * The entry the app reads for a file or folder.
     */
    Map<String, Object> entry(Path p) {
        try {
            String path = clientPath(p);
            String name = p.equals(mRoot) ? "/" : p.getFileName().toString();
            boolean folder = Files.isDirectory(p);
            Map<String, Object> entry = StubJson.object("id", id(path), "name", name, "path", path,
                    "type", folder ? 1 : 0, "size", folder ? "0" : String.valueOf(Files.size(p)),
                    "mtime", Files.getLastModifiedTime(p).toMillis());
            if (!p.equals(mRoot)) {
                entry.put("parent_path", clientPath(p.getParent()));
            }
            if (folder) {
                boolean drive = p.getParent() != null && p.getParent().equals(mRoot)
                        && name.equals(DRIVE);
                entry.put("sync_type", drive ? "infinite drive" : "regular");
            } else {
                String mime = mime(name);
                entry.put("mime", mime);
                entry.put("album", p.getParent().getFileName().toString());
                entry.put("sync_type", "regular");
                String category = category(mime);
                entry.put("file_type", category == null ? 1004 : CATEGORIES.get(category));
                if (category != null) {
                    entry.put("category", category);
                }
                // Music in Artist/Album/ folders inside the drive: the folder above the album is
                // the artist.
                Path above = p.getParent().getParent();
                if ("music".equals(category) && !above.equals(mRoot) && !above.equals(mRoot.resolve(DRIVE))) {
                    entry.put("artist", above.getFileName().toString());
                }
            }
            return entry;
        } catch (IOException e) {
            throw new StubServer.Failure(500, e.getMessage());
        }
    }

    /**
     * The image scaled down to fit in width by height (a side of 0 or less is not bounded), as
     * JPEG, or null when the file is not an image.
     */
    static byte[] thumbnail(Path file, int width, int height) throws IOException {
        BufferedImage image = ImageIO.read(file.toFile());
        if (image == null) {
            return null;
        }
        double scale = 1;
        if (width > 0) {
            scale = Math.min(scale, (double) width / image.getWidth());
        }
        if (height > 0) {
            scale = Math.min(scale, (double) height / image.getHeight());
        }
        int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage thumbnail = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumbnail.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumbnail, "jpeg", out);
        return out.toByteArray();
    }

    static String mime(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return MIME_TYPES.getOrDefault(extension, "application/octet-stream");
    }

    /**
     * @return "music", "photos", "videos", "documents", or null for other types
     */
    static String category(String mime) {
        if (mime.startsWith("audio/")) {
            return "music";
        } else if (mime.startsWith("image/")) {
            return "photos";
        } else if (mime.startsWith("video/")) {
            return "videos";
        } else if (DOCUMENT_TYPES.contains(mime)) {
            return "documents";
        }
        return null;
    }

    /**
     * The app's path of a file or folder here.
     */
    String clientPath(Path p) {
        if (p.equals(mRoot)) {
            return "/";
        }
        StringBuilder sb = new StringBuilder();
        for (Path part : mRoot.relativize(p)) {
            sb.append('/').append(part);
        }
        if (Files.isDirectory(p)) {
            sb.append('/');
        }
        return sb.toString();
    }

    /**
     * The file or folder an app's path names, which need not exist.
     */
    private Path resolve(String path) {
        if (path == null || !path.startsWith("/")) {
            throw new StubServer.Failure(400, "Invalid path: " + path);
        }
        Path p = mRoot;
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                p = child(p, part);
            }
        }
        return p;
    }

    /**
     * @throws StubServer.Failure for a name that is empty, "." or "..", hidden or holds a slash
     */
    private static Path child(Path folder, String name) {
        if (name == null || name.trim().isEmpty() || name.equals(".") || name.equals("..")
                || name.startsWith(".") || name.contains("/") || name.contains("\\")) {
            throw new StubServer.Failure(400, "Invalid name: " + name);
        }
        return folder.resolve(name);
    }

    private static boolean hidden(Path p) {
        return p.getFileName() != null && p.getFileName().toString().startsWith(".");
    }

    /**
     * The server id of a path: 32 hex digits of its SHA-1, so it can serve as a cache key.
     */
    static String id(String path) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(
                    path.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest, 0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

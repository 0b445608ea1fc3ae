// Build step, not part of the app: Debian's aapt always gives resource type 1 to attr, where the
// committed R.java has its drawables. public.xml pins the drawables at type 7; this swaps types 1
// and 7 in the resources.arsc of the apk named as argument, so that they get R.java's ids.
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class SwapResourceTypes {
    public static void main(String[] args) throws Exception {
        File apk = new File(args[0]);
        File out = new File(args[0] + ".tmp");
        try (ZipFile zip = new ZipFile(apk);
             ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(out))) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                byte[] data = zip.getInputStream(e).readAllBytes();
                if (e.getName().equals("resources.arsc")) swap(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
                ZipEntry n = new ZipEntry(e.getName());
                if (e.getMethod() == ZipEntry.STORED || e.getName().equals("resources.arsc")) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    n.setMethod(ZipEntry.STORED);
                    n.setSize(data.length);
                    n.setCompressedSize(data.length);
                    n.setCrc(crc.getValue());
                }
                zos.putNextEntry(n);
                zos.write(data);
                zos.closeEntry();
            }
        }
        Files.move(out.toPath(), apk.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    static void swap(ByteBuffer b) {
        int pkg = b.getShort(2);                       // table header size
        while (b.getShort(pkg) != 0x0200) pkg += b.getInt(pkg + 4);
        int pool = pkg + b.getInt(pkg + 8 + 4 + 256);  // typeStrings offset
        int offsets = pool + b.getShort(pool + 2);
        int first = b.getInt(offsets), seventh = b.getInt(offsets + 24);
        b.putInt(offsets, seventh);
        b.putInt(offsets + 24, first);
        int end = pkg + b.getInt(pkg + 4);
        for (int c = pkg + b.getShort(pkg + 2); c < end; c += b.getInt(c + 4)) {
            int type = b.getShort(c);
            if (type == 0x0201 || type == 0x0202) {
                byte id = b.get(c + 8);
                if (id == 1) b.put(c + 8, (byte) 7);
                else if (id == 7) b.put(c + 8, (byte) 1);
            }
        }
    }
}

package com.cybemex.common.util;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** An archive extracted into a folder. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CompressionHelperTest {
	@Test
	public void aFolderEntryBeforeItsFilesBecomesAFolder() throws Exception {
		File dir = Files.createTempDirectory("zip").toFile();
		File zip = new File(dir, "in.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("photos/"));
			out.putNextEntry(new ZipEntry("photos/a.jpg"));
			out.write(new byte[] { 1, 2, 3 });
		}
		File photo = new File(dir, "out/photos/a.jpg");
		assertArrayEquals(new String[] { photo.getPath() }, CompressionHelper.extractZipFile(zip.getPath(), new File(dir, "out").getPath()));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(photo.toPath()));
	}
}

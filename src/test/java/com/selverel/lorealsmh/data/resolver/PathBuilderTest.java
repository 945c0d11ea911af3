/*
 * Checks that both resolvers place a variant folder between a path's folder and its file name.
 * AssetResolver does this on the string, and FileResolver points to the variant file it finds on
 * disk.
 */
package com.selverel.lorealsmh.data.resolver;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PathBuilderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void variantFolderIsPutBesideTheFileName() throws Exception {
        assertEquals("asset://gui/icons/base/foo.png", AssetResolver.partResolve("asset://gui/icons/foo.png", "base"));

        File base = new File(tmp.getRoot(), "gui/base/foo.png");
        base.getParentFile().mkdirs();
        // The file must exist on disk for FileResolver to choose it.
        base.createNewFile();
        assertEquals("file://" + base.getPath(), new FileResolver().resolve(tmp.getRoot() + "/gui/foo.png"));
    }
}

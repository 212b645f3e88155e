/*
 * Stand-in for the native Windows x86 wrapper of a Novell NetWare client
 * (com.briretia.novell.wrapper.AccessListBuilder_X86), which AccessListBuilderFactory loads by
 * name. The NetWare client and its servers are not rebuilt: a local folder stands for the
 * server, named by the system property novell.server_root, and each volume is a folder in it
 * (<novell.server_root>/<labVol>). Access lists are computed from the POSIX owner, group and
 * permissions of the files there; any user name and password are taken.
 */
package com.briretia.novell.wrapper;

import com.briretia.common.novell.IAccessListBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;

public class AccessListBuilder_X86 implements IAccessListBuilder {

    /** The system property naming the folder that stands for the server. */
    public static final String SERVER_ROOT = "novell.server_root";

    private final Set<String> mounted = new HashSet<>();

    public AccessListBuilder_X86() {
    }

    private static Path volume(String labVol) {
        String root = System.getProperty(SERVER_ROOT);
        return root == null || labVol == null ? null : Paths.get(root, labVol);
    }

    private static Path resolve(String labVol, String path) {
        Path volume = volume(labVol);
        return volume == null ? null : volume.resolve(path == null ? "" : path.replaceFirst("^[/\\\\]+", ""));
    }

    @Override
    public int mount(String server, String labVol, String root, String username, String password) {
        Path folder = resolve(labVol, root);
        if (folder == null || !Files.isDirectory(folder)) {
            return 1;
        }
        mounted.add(server + "/" + labVol);
        return 0;
    }

    @Override
    public int unmount(String server, String labVol) {
        return mounted.remove(server + "/" + labVol) ? 0 : 1;
    }

    @Override
    public int accessCheck(String server, String labVol, String root, String username, String password) {
        if (mount(server, labVol, root, username, password) != 0) {
            return -1;
        }
        Path folder = resolve(labVol, root);
        int result = Files.isReadable(folder) && Files.isExecutable(folder) ? 0 : 1;
        unmount(server, labVol);
        return result;
    }

    @Override
    public String getAccessList(String server, String labVol, String path, int verbose) {
        boolean mountedHere = !mounted.contains(server + "/" + labVol);
        if (mountedHere && mount(server, labVol, "", null, null) != 0) {
            return "";
        }
        Path file = resolve(labVol, path);
        StringBuilder list = new StringBuilder();
        try {
            PosixFileAttributes attributes = Files.readAttributes(file, PosixFileAttributes.class);
            Set<PosixFilePermission> permissions = attributes.permissions();
            if (verbose > 0) {
                System.out.println(file + " owner=" + attributes.owner().getName() + " group="
                    + attributes.group().getName() + " permissions=" + permissions);
            }
            if (permissions.contains(PosixFilePermission.OWNER_READ)) {
                list.append("user:").append(attributes.owner().getName()).append('\n');
            }
            if (permissions.contains(PosixFilePermission.GROUP_READ)) {
                list.append("group:").append(attributes.group().getName()).append('\n');
            }
            if (permissions.contains(PosixFilePermission.OTHERS_READ)) {
                list.append("everyone").append('\n');
            }
        } catch (IOException | UnsupportedOperationException e) {
            if (verbose > 0) {
                System.out.println("No access list for " + file + ": " + e);
            }
        }
        if (mountedHere) {
            unmount(server, labVol);
        }
        return list.toString();
    }

    @Override
    public String toString() {
        return "AccessListBuilder_X86 stand-in: local folders under " + System.getProperty(SERVER_ROOT)
            + ", no Novell client";
    }
}

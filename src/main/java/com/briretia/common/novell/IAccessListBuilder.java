package com.briretia.common.novell;

/**
 * Interface providing functionality for mounting a Novell drive, getting the access list and
 * removing the mount.
 */
public interface IAccessListBuilder {

    /**
     * Mount a file share and return an access control list (ACL), one entry per
     * line. The verbose parameter specifies whether to log verbose output to stdout
     *
     * @param server
     * @param labVol
     * @param path path to ACL to add to the returned ACL
     * @param verbose 0: no log to stdout, 1: log to stdout
     * @return a string containing the ACL. This list can contain one or many security
     * groups (or AD groups) that have access to the directory, but to be useful during
     * a crawl, these groups need to be expanded.
     */
    String getAccessList(String server, String labVol, String path, int verbose);

    /**
     * Mount server labVol as root using username and password
     *
     * @param server
     * @param labVol
     * @param root
     * @param username
     * @param password
     * @return 0 on success, 1 on failure
     */
    int mount(String server, String labVol, String root, String username, String password);

    /**
     * Unmount the labVol
     *
     * @param server
     * @param labVol
     * @return 0 on success, 1 on failure
     */
    int unmount(String server, String labVol);

    /**
     * Check access for the credentials username and password.
     *
     * @param server
     * @param labVol
     * @param root
     * @param username
     * @param password
     * @return -1 mount fail, 0 access ok, 1 access error
     */
    int accessCheck(String server, String labVol, String root, String username, String password);

    /**
     * Return description of the builder, for example containing its build date,
     * it's provenance, etc.
     *
     * @return description of class
     */
    @Override
    String toString();
}

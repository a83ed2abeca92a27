/*
 * Receives connection-list change events; each rowIndex is a group's position in
 * allConnectionGroups order.
 */
package com.zenrolor.ieulite;

public interface IEU_ConnectionListDelegate {
    void didUpdateConnectionList();
    void didUpdateSearchConnection();
    void didAddGroup(int rowIndex);
    void didUpdateGroup(int rowIndex);
    void didAddConnection(int rowIndex);
    void didUpdateConnection(int rowIndex);
}

/*
 * Singly linked list node keying an AnimSprite by int.
 */
package com.fs.arpg;

public final class LinkedNode {
    LinkedNode next;
    int key;
    AnimSprite sprite;
}

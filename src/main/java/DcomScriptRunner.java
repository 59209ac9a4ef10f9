/**
 * Interprets an int-array script one command at a time from a static program counter. Commands
 * queue waits into a table of 16 eight-int slots, create, order, link or remove entities tracked
 * in a 22-entry id table, or stop the interpreter. run() executes commands until one stops it and
 * returns 0, 1 or 2. Each call to process() counts down the queued waits' timers, runs their
 * checks and sets flag bits, which run's opcode 8 reads through countReady and countWaiting. All
 * state is static, so every instance shares one script, counter, wait table and entity table.
 * setScript must supply a script after start and before run.
 */
public final class DcomScriptRunner {
   /**
    * Width per wait type, indexed by script[pc+1] of opcode 1. The slot receives width+3 ints
    * (type, timer, flags, arguments) and pc moves width+4. For example, type 4 has width 2, so 5
    * ints are copied and pc advances 6. The largest width, 5, fills all 8 ints of a slot.
    */
   private static final int[] shortOpWidths = new int[]{
      0, 4, 3, 3, 2, 1, 1, 1, 2, 2,
      1, 0, 1, 1, 1, 1, 3, 3, 4, 2,
      5, 5, 0
   };
   /**
    * Argument count per sub-command of opcode 2, indexed by script[pc+1]; pc moves past the
    * opcode, the sub-command and that many arguments. For example, sub-command 2 has width 6,
    * reads arg[base+1..base+6] and advances pc by 8.
    */
   private static final int[] longOpWidths = new int[]{
      0, 4, 6, 6, 0, 6, 6, 2, 4, 1,
      3, 3, 2, 3, 1, 1, 1, 3, 6, 5,
      1, 1, 3, 4, 1
   };
   /**
    * Set by the first setController call only; every command that spawns, links, removes or
    * evaluates goes through it.
    */
   private static GameContext controller = null;
   private static int[] script;
   private static int pc;
   // 16 wait slots of 8 ints each: opcode (-1 when free), timer, flags, then arguments
   private static int[] slots;
   /**
    * Maps script slot numbers 0..21 to entity ids; -1 marks an empty slot.
    */
   private static int[] entityIds;
   /**
    * Becomes 1 when a type-2 wait with flag 4 completes; while it is 1, every type-2 wait
    * completes on its next pass. clearSlots resets it.
    */
   private static int stalled;

   /**
    * Because all fields are static, constructing an instance also resets the waits and entity
    * slots seen by any other instance.
    */
   public DcomScriptRunner() {
      clearSlots();

      for(int i = 0; i < entityIds.length; ++i) {
         entityIds[i] = -1;
      }
   }

   public static void setController(GameContext ctrl) {
      if (controller == null) {
         controller = ctrl;
      }
   }

   /**
    * Leaves script null, so setScript has to run before run(). Bit 0 of flags also forgets every
    * tracked entity, while bit 0 clear keeps the entity slots across scripts.
    */
   public final void start(int flags) {
      script = null;
      pc = 0;
      clearSlots();
      if ((flags & 1) != 0) {
         clearEntities();
      }
   }

   public static void setScript(int[] s) {
      script = s;
   }

   /**
    * Loops until a command sets done. The waiting flag starts false and is set only by opcode 9.
    * While it is set, opcodes 1, 2, 8, 9, 10, 11, 12 and 14 are stepped over without effect, and
    * opcode 3 is not stepped over. Opcode 13 or an unknown opcode ends the call.
    */
   public final int run() {
      boolean done = false;
      boolean waiting = false;
      int result = 0;

      while (!done) {
         int op = script[pc];
         switch (op) {
            case 1:
               if (!waiting) {
                  int[] arg = script;
                  int base = pc + 1;
                  int freeSlot = -1;
                  int off = 0;

                  // Scans slot offsets 0, 8, …, 120 and takes the first whose type word is -1.
                  for(int k = 0; k < 16; ++k) {
                     if (slots[off] == -1) {
                        freeSlot = off;
                        break;
                     }

                     off += 8;
                  }

                  // When all 16 slots are busy, the wait is dropped, but pc still advances below.
                  if (freeSlot != -1) {
                     int arg0 = arg[base];
                     for(int j = 0; j < shortOpWidths[arg0] + 3; ++j) {
                        slots[freeSlot + j] = arg[base + j];
                     }
                  }
               }

               // Advances even in waiting mode, so skipped waits are passed over by their full
               // width.
               pc += shortOpWidths[script[pc + 1]] + 4;
               break;
            case 2:
               if (!waiting) {
                  int[] arg = script;
                  int base = pc + 1;
                  int entity;
                  int currentKind;
                  int created;
                  switch (arg[base]) {
                     // Spawns an entity or reuses one. Arguments are position, slot, kind,
                     // parameter and extra, with a flag word at base+6.
                     case 2:
                        int slot = arg[base + 2];
                        int kind = arg[base + 3];
                        int param = arg[base + 4];
                        int pos = arg[base + 1];
                        int extra = arg[base + 5];
                        // Out-of-range slots make the whole sub-command a no-op.
                        if (slot >= 0 && slot < 22) {
                           // Reuses the tracked entity when its kind matches the requested one or
                           // is 0. Otherwise it creates a new entity.
                           if ((entity = entityIds[slot]) != -1 && ((currentKind = GameContext.getEntityKind(entity)) == kind || currentKind == 0)) {
                              // Flag bit 1 keeps the existing entity's parameter unchanged.
                              if ((arg[base + 6] & 1) == 0) {
                                 GameContext.setEntityParam(entity, param);
                              }

                              if ((arg[base + 6] & 2) != 0) {
                                 // Bits 16 to 19 give the slot for the mount entity. For example,
                                 // a flag word of 0x30002 gives mount slot 3.
                                 int mountSlot = (arg[base + 6] & 983040) >> 16;
                                 if (entity == GameContext.getPlayerEntity()) {
                                    assignEntity(GameContext.getPlayerEntity(), mountSlot, 0, pos, 131072);
                                    System.out.println(new StringBuffer().append("player mount horse, entity is ").append(GameContext.getPlayerEntity()).toString());
                                 } else if (kind >= 2 && kind <= 4) {
                                    assignEntity(GameContext.findEntityOfKind(kind), mountSlot, GameContext.getPlayerEntity(), pos, 262144);
                                 }
                              }
                           } else if ((created = controller.createEntity(pos, kind, param, extra)) >= 0) {
                              entityIds[slot] = created;
                              if ((arg[base + 6] & 8) != 0) {
                                 controller.bindToPlayer(created);
                              }

                              if ((arg[base + 6] & 2) != 0) {
                                 int mountSlot = (arg[base + 6] & 983040) >> 16;
                                 if ((arg[base + 6] & 8) != 0) {
                                    assignEntity(GameContext.getPlayerEntity(), mountSlot, 0, pos, 131072);
                                 } else if (kind >= 2 && kind <= 4) {
                                    assignEntity(GameContext.findEntityOfKind(kind), mountSlot, GameContext.getPlayerEntity(), pos, 262144);
                                 } else {
                                    assignEntity(created, mountSlot, created, pos, 524288);
                                 }
                              }

                              if ((arg[base + 6] & 4) != 0) {
                                 // Bit 4 sends command 18 with bits 16 to 23 and the top byte of
                                 // the flag word. These share bits with the mount slot field
                                 // above. The shift by 24 is arithmetic, so the top byte is
                                 // sign-extended.
                                 GameContext.sendEntityCommand(created, 18, arg[base + 6] >> 16 & 255, arg[base + 6] >> 24, -1);
                              }

                              // Bit 16 protects the new entity through keepEntityAlive.
                              if ((arg[base + 6] & 16) != 0) {
                                 GameContext.keepEntityAlive(created);
                                 System.out.println(new StringBuffer().append("Entity ").append(created).append(" is beinging kept alive.").toString());
                              }
                           }
                        }
                        break;
                     // Sends an order to the entity in a slot. An out-of-range or empty slot
                     // leaves entity below zero, and nothing is sent.
                     case 5:
                        int entSlot = arg[base + 1];
                        int order = arg[base + 2];
                        entity = -1;
                        if (entSlot >= 0 && entSlot < 22) {
                           entity = entityIds[entSlot];
                        }

                        if (entity >= 0) {
                           int arg1 = arg[base + 3];
                           int arg2 = arg[base + 4];
                           int arg3 = arg[base + 5];
                           switch (order) {
                              // For these orders, arg1 names a target. A value of 0 or more is an
                              // entity slot, -1 is the player, and -2 is the entity found for the
                              // kind in arg3. Other negative values pass through unchanged.
                              case 4:
                              case 10:
                              case 11:
                              case 17:
                                 if (arg1 >= 0) {
                                    arg1 = entityIds[arg1];
                                 } else if (arg1 == -1) {
                                    arg1 = GameContext.getPlayerEntity();
                                 } else if (arg1 == -2) {
                                    arg1 = GameContext.findEntityOfKind(arg3);
                                 }
                           }

                           GameContext.sendEntityCommand(entity, order, arg1, arg2, arg3);
                        }
                        break;
                     case 16:
                        System.out.println("C_SET_PLAYER_RESTRICTION");
                        GameContext.setPlayerRestriction(arg[base + 1]);
                        break;
                     case 17:
                        int a = arg[base + 1];
                        int b = arg[base + 2];
                        int ea = entityIds[a];
                        int eb = entityIds[b];
                        // The link is skipped when either slot is empty or the first entity is the
                        // player.
                        if (ea >= 0 && eb >= 0 && ea != GameContext.getPlayerEntity()) {
                           controller.linkEntities(ea, eb);
                        }
                        break;
                     case 18:
                        GameContext.configureEntity(entityIds[arg[base + 1]], arg[base + 2], arg[base + 3], arg[base + 4], arg[base + 5], arg[base + 6]);
                        break;
                     case 19:
                        // A negative slot places entity id 0 instead of a tracked entity.
                        entSlot = arg[base + 1];
                        entity = 0;
                        int x = arg[base + 2];
                        int y = arg[base + 3];
                        int z = arg[base + 4];
                        if (entSlot >= 0) {
                           entity = entityIds[entSlot];
                        }

                        GameContext.placeEntity(entity, x, y, z);
                        break;
                     case 20:
                        int chatSlot = arg[base + 1];
                        controller.startConversation(chatSlot);
                        break;
                     case 21:
                        // Removes the entity and frees its slot so a later spawn into that slot
                        // creates a fresh one.
                        if ((entSlot = arg[base + 1]) >= 0 && entSlot < 22) {
                           entity = entityIds[entSlot];
                           controller.removeEntity(entity);
                           entityIds[entSlot] = -1;
                        }
                        break;
                     case 22:
                        if ((entSlot = arg[base + 1]) >= 0 && entSlot < 22) {
                           entity = entityIds[entSlot];
                           // A zero value leaves the matching entity value unchanged, so zero
                           // cannot be written through this command.
                           if (arg[base + 2] != 0) {
                              GameContext.setEntityPrimaryValue(entity, arg[base + 2]);
                           }

                           if (arg[base + 3] != 0) {
                              GameContext.setEntitySecondaryValue(entity, arg[base + 3]);
                           }
                        }
                        break;
                     case 23:
                        int slotA = arg[base + 1];
                        int slotB = arg[base + 2];
                        param = arg[base + 3];
                        int entA = entityIds[slotA];
                        int entB = entityIds[slotB];
                        // Relates the two entities only when both slots hold an id of 0 or more.
                        if (entA >= 0 && entB >= 0) {
                           controller.relateEntities(entA, entB, param);
                        }
                        break;
                     case 24:
                        if (arg[base + 1] == 1) {
                           GameContext.setScriptToggle(true);
                        } else {
                           GameContext.setScriptToggle(false);
                        }
                  }
               }

               // Runs even in waiting mode, so skipped sub-commands are passed over by their full
               // width.
               pc += longOpWidths[script[pc + 1]] + 2;
               break;
            case 3:
               // Ends the script and stops. In waiting mode it is not stepped over, so the loop
               // keeps returning to it.
               if (!waiting) {
                  controller.endScript(script[pc + 1]);
                  done = true;
               }

               pc += 2;
               break;
            case 4:
               ++pc;
               break;
            // Any unlisted opcode stops the run with result 0, leaving pc on it.
            default:
               System.out.println(new StringBuffer().append("UNKNOWN DCOM AT ").append(pc).append(": ").append(script[pc]).append(": should match: ").append(op).toString());
               done = true;
               result = 0;
               break;
            // Synchronisation point. countReady counts occupied slots whose done bit 64 is clear.
            // With none left, the slots are cleared, dead entities are forgotten and execution
            // continues. Otherwise it stops without advancing pc, so the next run() repeats this
            // check. If any slot is blocked (bit 32), failure is shown first.
            case 8:
               if (waiting) {
                  ++pc;
               } else if (countReady() == 0) {
                  clearSlots();
                  dropDeadEntities();
                  ++pc;
               } else if (countWaiting() != 0) {
                  controller.showFailure(1, 0, 25, 75, 8);
                  done = true;
               } else {
                  done = true;
               }
               break;
            case 9:
               if (waiting) {
                  pc += 2;
               } else {
                  int condition;
                  // A result of 1 switches on waiting without advancing pc. This opcode is then
                  // passed over, and later commands are skipped up to the next opcode 13, which
                  // returns 1. A result of 2 continues past, and any other result stops here with
                  // pc unchanged.
                  if ((condition = controller.evaluateCondition(script[pc + 1])) == 1) {
                     waiting = true;
                  } else if (condition == 2) {
                     pc += 2;
                  } else {
                     done = true;
                  }
               }
               break;
            case 10:
            case 11:
               if (waiting) {
                  pc += 3;
               } else {
                  System.out.println("D_MINI_GAME / D_MINI_GAME_WITH_INTRO");
                  int miniGame = script[pc + 1];
                  int clearFlag = script[pc + 2];
                  System.out.println(new StringBuffer().append("clear_flag:").append(clearFlag).toString());
                  // A clear flag of 1 forgets all entity slots before the mini game starts. pc
                  // moves past both arguments so the next run() continues after it.
                  if (clearFlag == 1) {
                     clearEntities();
                  }

                  controller.startMiniGame(miniGame, clearFlag);
                  pc += 3;
                  done = true;
               }
               break;
            case 12:
            case 13:
            case 14:
               // Stops without advancing pc. Opcodes 12 and 13 give result 1 and opcode 14 gives
               // 2. In waiting mode, 12 and 14 are stepped over and only 13 stops.
               if (waiting && op != 13) {
                  ++pc;
               } else {
                  done = true;
                  if (op == 12 || op == 13) {
                     result = 1;
                  } else if (op == 14) {
                     result = 2;
                  }
               }
         }
      }

      return result;
   }

   /**
    * Frees each slot whose entity is no longer alive so later spawns into it create new entities.
    */
   private static void dropDeadEntities() {
      for(int i = 0; i < entityIds.length; ++i) {
         if (entityIds[i] != -1 && !GameContext.isEntityAlive(entityIds[i])) {
            entityIds[i] = -1;
         }
      }
   }

   private static void clearEntities() {
      for(int i = 0; i < entityIds.length; ++i) {
         entityIds[i] = -1;
      }
   }

   /**
    * Zeroes all 128 ints, then sets the type word of each slot to -1 to mark it free. Timers and
    * flags start at 0.
    */
   private static void clearSlots() {
      for(int i = 0; i < 128; ++i) {
         slots[i] = 0;
      }

      for(int i = 0; i < 16; ++i) {
         slots[i << 3] = -1;
      }

      stalled = 0;
   }

   /**
    * Counts occupied slots still lacking done bit 64, meaning those that opcode 8 still waits for.
    */
   private static int countReady() {
      int off = 0;
      int count = 0;

      for(int k = 0; k < 16; ++k) {
         if (slots[off] != -1 && (slots[off + 2] & 64) == 0) {
            ++count;
         }

         off += 8;
      }

      return count;
   }

   /**
    * Counts occupied slots carrying blocked bit 32; opcode 8 reports failure when any exist.
    */
   private static int countWaiting() {
      int off = 0;
      int count = 0;

      for(int k = 0; k < 16; ++k) {
         if (slots[off] != -1 && (slots[off + 2] & 32) != 0) {
            ++count;
         }

         off += 8;
      }

      return count;
   }

   /**
    * Without flags 2 and 4, the wait is only marked done (bit 64) and stays in its slot. With
    * either flag set, bit 128 is set instead, and process frees the slot at the end of the same
    * pass.
    */
   private static void markComplete(int slot) {
      if ((slots[slot + 2] & 2) == 0 && (slots[slot + 2] & 4) == 0) {
         slots[slot + 2] |= 64;
      } else {
         slots[slot + 2] |= 128;
      }
   }

   private static void markBlocked(int slot) {
      slots[slot + 2] |= 32;
   }

   /**
    * Reuses the entity in the slot if it has kind 9, returns -1 without change if it holds another
    * kind, and otherwise creates a kind-9 entity. It then mounts the rider and stores the
    * resulting id in the slot.
    */
   private static int assignEntity(int rider, int slot, int owner, int pos, int flags) {
      int entity = -1;
      boolean hasEntity = false;
      if (slot >= 0 && slot < 22) {
         entity = entityIds[slot];
      }

      if (entity >= 0) {
         int kind = GameContext.getEntityKind(entity);
         if (kind != 9) {
            return -1;
         }

         hasEntity = true;
      }

      if (!hasEntity) {
         entity = controller.createEntity(pos, 9, 1, 0);
         // When the rider passes isMountKind and no owner was given, the new kind-9 entity becomes
         // the owner.
         if (GameContext.isMountKind(rider) && owner == 0) {
            owner = entity;
         }
      }

      int mounted = controller.mountEntity(rider, entity, owner, flags, GameContext.isMountKind(rider));
      // A result of -1 from mountEntity stores the kind-9 entity itself in the slot.
      if (mounted == -1) {
         mounted = entity;
      }

      entityIds[slot] = mounted;
      return 0;
   }

   /**
    * Visits each occupied slot once per call. It counts down the timer, runs the type-specific
    * check and frees slots flagged 128. It returns the last nonzero slot result, which comes only
    * from type 22 and is 0 when nothing reports.
    */
   public final int process() {
      int result = 0;
      int offset = 0;

      for(int k = 0; k < 16; ++k) {
         if (slots[offset] != -1) {
            int base = offset;
            int blockResult = 0;
            int slotResult;
            slotBlock: {
               if (slots[base] != -1) {
                  int timer;
                  // A timer of -1 means the wait has none. A positive timer counts down once per
                  // call, and when it reaches 0, flag 4 blocks the wait and otherwise flag 8
                  // completes it. For example, timer 3 with flag 8 completes on the third call. A
                  // zero timer stays at 0 and does not fire again.
                  if ((timer = slots[base + 1]) != -1) {
                     if (timer > 0) {
                        if (--timer == 0) {
                           if ((slots[base + 2] & 4) != 0) {
                              markBlocked(base);
                           } else if ((slots[base + 2] & 8) != 0) {
                              markComplete(base);
                           }
                        }

                        slots[base + 1] = timer;
                     }

                     if ((slots[base + 2] & 256) != 0) {
                        GameContext.showTimer(timer);
                     }
                  }

                  switch (slots[base]) {
                     case 1:
                     // Done bit 64 is cleared each pass, so the wait counts as done only while the
                     // entity is at its target.
                     case 18: {
                        int op = slots[base];
                        int entSlot = 0;
                        int ent = 0;
                        int x = 0;
                        int y = 0;
                        int mode;
                        if (op == 1) {
                           entSlot = slots[base + 3];
                           x = slots[base + 4];
                           y = slots[base + 5];
                        } else if (op == 18) {
                           entSlot = slots[base + 3];
                           x = slots[base + 4];
                           y = slots[base + 5];
                        }

                        if (entSlot >= 0) {
                           ent = entityIds[entSlot];
                        }

                        slots[base + 2] &= -65;
                        // Mode bits 0x10000 and 0x20000 limit the wait to a mode, where mode is 2
                        // minus getMode(). The wait runs only for mode 2 with bit 0x10000 or mode
                        // 3 with bit 0x20000.
                        if ((slots[base + 2] & 196608) != 0) {
                           mode = 2 - GameContext.getMode();
                           if ((mode != 2 || (slots[base + 2] & 65536) == 0) && (mode != 3 || (slots[base + 2] & 131072) == 0)) {
                              // wrong mode for this slot: skip it without releasing it
                              slotResult = 0;
                              break slotBlock;
                           }

                           controller.setHint(2, x);
                        }

                        // Flag 512 suppresses the hint for waits without mode bits.
                        if ((slots[base + 2] & 512) == 0) {
                           controller.setHint(2, x);
                        }

                        if (GameContext.isEntityAtTarget(ent, x, y)) {
                           int complete = 0;
                           // A type-1 wait whose argument at base+6 is 1 also needs
                           // controller.hasFlags(3072) before it counts as reached.
                           if (op != 1 || slots[base + 6] != 1 || controller.hasFlags(3072)) {
                              complete = 1;
                           }

                           if (complete != 0) {
                              markComplete(base);
                           }
                        } else if (op == 18 && GameContext.checkEntityTarget(ent, x)) {
                           markBlocked(base);
                        }
                        break;
                     }
                     // Marks the entity's position each pass and completes once updateEscort
                     // returns 0 or stalled is 1. With flag 4, completion also sets stalled.
                     case 2: {
                        int ent = entityIds[slots[base + 3]];
                        int target = slots[base + 4];
                        GameContext.setMarker(2, GameContext.getEntityX(ent), GameContext.getEntityY(ent));
                        slots[base + 2] &= -65;
                        if (controller.updateEscort(ent, target, true) != 0 && stalled != 1) {
                           break;
                        }

                        markComplete(base);
                        if ((slots[base + 2] & 4) != 0) {
                           stalled = 1;
                        }
                        break;
                     }
                     case 4: {
                        int ent;
                        int ox;
                        int oy;
                        // Argument bit 2 chooses between watching one entity die and counting
                        // deaths over a range of slots.
                        if ((slots[base + 4] & 2) == 0) {
                           ent = entityIds[slots[base + 3]];
                           ox = GameContext.getEntityX(ent);
                           oy = GameContext.getEntityY(ent);
                           boolean visible = true;
                           if ((slots[base + 2] & 512) != 0) {
                              visible = GameContext.isEntityVisible(ent);
                           }

                           if (visible) {
                              GameContext.setMarker(0, ox, oy);
                           }

                           // In single mode, argument bit 1 applies keepEntityAlive to the entity
                           // after its death completes the wait.
                           if (!GameContext.isEntityAlive(ent)) {
                              markComplete(base);
                              if ((slots[base + 4] & 1) != 0) {
                                 GameContext.keepEntityAlive(ent);
                              }
                           }
                        } else {
                           // packed range of entity slots and the number of them that must be dead
                           int packed = slots[base + 4];
                           // For example, packed 0x02050302 has bit 2 set and gives first slot 3,
                           // last slot 5 and needed 2. The wait completes once two of slots 3 to 5
                           // hold dead entities.
                           int first = packed >> 8 & 0xFF;
                           int last = packed >> 16 & 0xFF;
                           int needed = packed >> 24;
                           int dead = 0;

                           for(int s = first; s <= last; ++s) {
                              if (!GameContext.isEntityAlive(entityIds[s])) {
                                 ++dead;
                              }
                           }

                           if (dead >= needed) {
                              markComplete(base);
                           }
                        }
                        break;
                     }
                     case 6: {
                        int ent = entityIds[slots[base + 3]];
                        if (ent >= 0) {
                           GameContext.setMarker(1, GameContext.getEntityX(ent), GameContext.getEntityY(ent));
                        }

                        // Counts as done at once, so it never holds opcode 8 back, and it is
                        // blocked if the entity dies.
                        slots[base + 2] |= 64;
                        if (!GameContext.isEntityAlive(ent)) {
                           markBlocked(base);
                        }
                        break;
                     }
                     case 16: {
                        int slotA = slots[base + 3];
                        int slotB = slots[base + 4];
                        int flags = slots[base + 5];
                        // Flag bit 1 watches the focused entity, or slot B when there is none,
                        // until isWaitFinished. Otherwise it completes when the entity in slot A
                        // has reached the one in slot B.
                        if ((flags & 1) != 0) {
                           int target = controller.getFocusedEntity();
                           if (target == -1) {
                              target = entityIds[slotB];
                           }

                           GameContext.setMarker(1, GameContext.getEntityX(target), GameContext.getEntityY(target));
                           slots[base + 2] &= -65;
                           if (GameContext.isWaitFinished()) {
                              markComplete(base);
                           }
                        } else {
                           int entA = entityIds[slotA];
                           int entB = entityIds[slotB];
                           slots[base + 2] &= -65;
                           if (GameContext.hasEntityReachedEntity(entA, entB)) {
                              markComplete(base);
                           }
                        }
                        break;
                     }
                     case 17:
                        slots[base + 2] &= -65;
                        if (GameContext.isWaitFinished()) {
                           markComplete(base);
                        }
                        break;
                     // Keeps sending command 17 toward the player with the target and 100 each
                     // pass until the entity is within range, then completes.
                     case 19: {
                        int ent = entityIds[slots[base + 3]];
                        if (ent >= 0) {
                           int target = slots[base + 4];
                           if (GameContext.isEntityWithinRange(ent, target)) {
                              markComplete(base);
                           } else {
                              GameContext.sendEntityCommand(ent, 17, GameContext.getPlayerEntity(), target, 100);
                           }
                        }
                        break;
                     }
                     case 20: {
                        int entA = entityIds[slots[base + 3]];
                        int entB = entityIds[slots[base + 4]];
                        int range = slots[base + 6];
                        int flags;
                        // Bit 4 of the flag word at base+7 is a starting state that marks nothing.
                        // It clears when the entities leave the distance at base+5 (with bit 1) or
                        // come within it (with bit 2). After that, bit 2 clear means within the
                        // range at base+6 is done and outside is blocked, and bit 2 set reverses
                        // this.
                        if (((flags = slots[base + 7]) & 4) != 0) {
                           if (!GameContext.areEntitiesWithin(entA, entB, slots[base + 5])) {
                              if ((flags & 1) != 0) {
                                 slots[base + 7] &= -5;
                              }
                           } else if ((flags & 2) != 0) {
                              slots[base + 7] &= -5;
                           }
                        } else if (GameContext.areEntitiesWithin(entA, entB, range)) {
                           if ((flags & 2) == 0) {
                              slots[base + 2] |= 64;
                           } else {
                              markBlocked(base);
                           }
                        } else if ((flags & 2) != 0) {
                           slots[base + 2] |= 64;
                        } else {
                           markBlocked(base);
                        }
                        break;
                     }
                     case 21:
                        // A one-shot trigger. Bit 1 of base+7 arms it, and bits 8 to 15 hold the
                        // slot of the entity passed to triggerZoneEvent. It disarms after firing
                        // but always counts as done.
                        if ((slots[base + 7] & 1) != 0) {
                           int ent = entityIds[slots[base + 3]];
                           int target = slots[base + 4];
                           int order = slots[base + 5];
                           int orderArg = slots[base + 6];
                           if (GameContext.isEntityInZone(ent, target)) {
                              GameContext.triggerZoneEvent(order, orderArg, entityIds[slots[base + 7] >> 8 & 0xFF]);
                              slots[base + 7] &= -2;
                           }
                        }

                        slots[base + 2] |= 64;
                        break;
                     case 22:
                        // Reports the slot's flag word as the result of process().
                        blockResult = slots[base + 2];
                        break;
                  }

                  // Bit 128, from markComplete, frees the slot now. A slot that only has done bit
                  // 64 stays until clearSlots.
                  if ((slots[base + 2] & 128) != 0) {
                     slots[base] = -1;
                  }
               }

               slotResult = blockResult;
            }

            // A later slot's nonzero result replaces an earlier one.
            if (slotResult != 0) {
               result = slotResult;
            }
         }

         offset += 8;
      }

      return result;
   }

   static {
      // Sixteen slots of eight ints, and 22 entity slots. They stay at zero until the constructor
      // or clearSlots marks them free with -1.
      slots = new int[8 * 16];
      entityIds = new int[22];
      stalled = 0;
   }
}

-- obvilix SQLite schema: sqlite3 obvilix.db < src/main/resources/obvilix.sql

-- SQL定义：#0..#9,#a..#z,#A..#Z为静态参数
create table sys_sql (
	sql_id       varchar(10) primary key,
	sql_def      varchar(4000) not null,
	sql_def2     varchar(1000),
	stpara_num   integer default 0,
	dypara_num   integer default 0,
	sql_type     integer default 0,
	pspara_types varchar(200)
);

-- 动态条件：#p为参数
create table sys_sql_where (
	sql_id    varchar(10) not null,
	where_def varchar(1000) not null,
	order_no  integer default 0
);

-- SQL跟踪
create table sys_errsql (
	errsql_id integer primary key autoincrement,
	sql_desc  varchar(4000),
	err_time  varchar(20),
	err_desc  varchar(1000),
	sql_id    varchar(10)
);

create table sys_user (
	user_id   varchar(20) primary key,
	user_name varchar(50)
);

-- 数据字典
create table sys_dic (
	item_id    varchar(20) not null,
	value_id   varchar(20) not null,
	value_name varchar(100)
);

-- 附件
create table sys_attach (
	info_type  varchar(20) not null,
	info_id    varchar(40) not null,
	attach_url varchar(500)
);

-- 序列：curr_value为下一个编号
create table sys_seq (
	seq_name   varchar(50) not null,
	seq_prefix varchar(50) not null,
	curr_value integer not null
);

-- 释放回来的编号
create table sys_seq_rel (
	seq_name   varchar(50) not null,
	seq_prefix varchar(50) not null,
	seq_value  integer not null
);

insert into sys_sql(sql_id,sql_def,stpara_num) values
('010','select value_id,value_name from sys_dic where item_id=''#0'' and #1 order by value_id',2),
('055','select attach_url from sys_attach where info_type=''#0'' and info_id=''#1''',2),
('059','delete from sys_attach where info_type=''#0'' and info_id=''#1''',2),
('119','select curr_value from sys_seq where seq_name=''#0'' and seq_prefix=''#1''',2),
('120','update sys_seq set curr_value=curr_value+#2 where seq_name=''#0'' and seq_prefix=''#1''',3),
('121','select ifnull(min(seq_value),0) from sys_seq_rel where seq_name=''#0'' and seq_prefix=''#1''',2),
('122','delete from sys_seq_rel where seq_name=''#0'' and seq_prefix=''#1'' and seq_value=#2',3),
('123','insert into sys_seq_rel(seq_name,seq_prefix,seq_value) values(''#0'',''#1'',#2)',3),
('124','insert into sys_seq(seq_name,seq_prefix,curr_value) values(''#0'',''#1'',2)',2),
('168','select value_name from sys_dic where item_id=''#0'' and value_id=''#1''',2);

-- 数据窗口
create table sys_dw (
	dw_id       integer primary key,
	dw_ename    varchar(50),
	table_name  varchar(50),
	key_col     varchar(50),
	lock_colnum integer default 0
);

-- 数据窗口列：col_type 1字符，2数值，3日期，4其他
create table sys_dw_dtl (
	dw_id      integer not null,
	col_name   varchar(50) not null,
	ctl_name   varchar(50),
	col_type   varchar(1),
	list_ordno integer,
	card_ordno integer,
	db_ordno   integer,
	comments   varchar(200)
);

insert into sys_sql(sql_id,sql_def,stpara_num) values
('151','select name col_name,lower(type) data_type,name comments from pragma_table_info(''#0'') order by cid',1),
('162','select dw_id,dw_ename,table_name,key_col,lock_colnum from sys_dw where dw_id=#0',1),
('163','select dw_id,col_name,ctl_name,col_type,list_ordno,card_ordno,db_ordno,comments from sys_dw_dtl where dw_id=#0 order by #1',2),
('164','insert into sys_dw(dw_id,dw_ename,table_name,key_col) values(#0,''#1'',''#1'',''#2'')',3),
('165','insert into sys_dw_dtl(dw_id,col_name,ctl_name,col_type,list_ordno,card_ordno,db_ordno,comments) values(#0,''#1'',''#2'',''#3'',#4,#4,#4,''#5'')',6);

-- 在线会话
create table sys_online (
	session_id varchar(100) primary key,
	user_id    varchar(20)
);

insert into sys_sql(sql_id,sql_def,stpara_num) values
('104','delete from sys_online where session_id=''#0''',1);
